/*
 * Stand-in for Apple's QuickTime for Java, with only the members MovieFrameExtractor calls:
 * a movie file opened for reading. Movie.fromFile reads its content.
 */
package quicktime.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import quicktime.QTException;

public class OpenMovieFile {

	private final QTFile file;
	private RandomAccessFile in;

	private OpenMovieFile(QTFile file) throws FileNotFoundException {
		this.file = file;
		this.in = new RandomAccessFile(file, "r");
	}

	/**
	 * Opens the file for reading.
	 * @throws QTException If the file cannot be opened.
	 */
	public static OpenMovieFile asRead(QTFile file) throws QTException {
		try {
			return new OpenMovieFile(file);
		}
		catch (FileNotFoundException e) {
			throw new QTException("Cannot open " + file, e);
		}
	}

	/**
	 * @return The file that was opened.
	 */
	public QTFile getFile() {
		return file;
	}

	/**
	 * @return The whole content of the file.
	 * @throws QTException If the file cannot be read.
	 */
	public byte[] readAll() throws QTException {
		try {
			final byte[] data = new byte[(int) in.length()];
			in.seek(0);
			in.readFully(data);
			return data;
		}
		catch (IOException e) {
			throw new QTException("Cannot read " + file, e);
		}
	}

	public void close() throws QTException {
		if (in != null) {
			try {
				in.close();
			}
			catch (IOException e) {
				throw new QTException("Cannot close " + file, e);
			}
			in = null;
		}
	}

	public void disposeQTObject() throws QTException {
		close();
	}
}
