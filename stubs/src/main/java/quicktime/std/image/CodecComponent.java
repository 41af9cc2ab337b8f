/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * the codec choice bestFidelityCodec. The stand-in has a single codec, jj2000.
 */
package quicktime.std.image;

public class CodecComponent {

	public static final CodecComponent bestFidelityCodec = new CodecComponent();

	private CodecComponent() {
	}
}
