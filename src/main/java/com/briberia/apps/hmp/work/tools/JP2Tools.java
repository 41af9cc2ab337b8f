package com.briberia.apps.hmp.work.tools;

public class JP2Tools {

	public static byte[] findCodeblock(byte[] data) {

		/*
		 * The codeblock can be found by looking for 0xFF4F
		 *                             followed by 0xFF51
		 *                             and then the next 0xFF52 marker
		 * 
		 * Located at offset +8 and +9 after that marker
		 */

		int offset = 0;
		boolean searching = true;
		int limit = data.length;
		
		while (searching && offset < limit) {
			
			// Every comparison advances offset, even a failed one, so the byte that fails a match
			// is not tested again as the start of a marker.
			if (data[offset++] == (byte)0xFF) {
				if(data[offset++] == (byte)0x4F) {
					if(data[offset++] == (byte)0xFF) {
						if(data[offset++] == (byte)0x51) {		
							
							// This inner loop ends only by returning or by reaching the end of
							// data. If no 0xFF52 follows, the method returns null.
							while (searching && offset < limit) {
								
								if (data[offset++] == (byte)0xFF) {
									if(data[offset++] == (byte)0x52) {	
										
										// If 0x52 sits at index 20, offset is 21 here and bytes 29
										// and 30 are returned.
										offset += 8;
										/*
										 * Found it - so pull out 
										 */
										byte[] returnValue = new byte[2];
										returnValue[0] = data[offset++];
										returnValue[1] = data[offset++];
										
										return returnValue;
									}
								}
							}						
						}
					}
				}				
			}	
		}
		

		return null;
	}

	/**
	 * A null codeblock is accepted as valid.
	 */
	public static boolean isCodeblockValid(byte[] trialCodeblock) {
		boolean check = true;
		
		if (trialCodeblock == null) return check;
		
		// Expect the bytes 5 and 3
		if (!((trialCodeblock[0] == 5) && (trialCodeblock[1] == 3))) {
			check = false;
		}
		
		return check;
	}
	
}
