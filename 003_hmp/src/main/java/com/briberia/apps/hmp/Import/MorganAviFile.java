/*
 * Reads frame size, frame rate and frame count from the start of a file when it is constructed.
 * All four values stay zero if fewer than four bytes can be read, the first four bytes do not
 * match a fixed signature, or the first eight-byte marker is missing. parseHeader reads up to 4096
 * further bytes and finds a marker. It reads little-endian counts and a 16-bit rectangle at fixed
 * offsets after that marker, then finds a second marker whose block supplies fallback dimensions.
 * The getters only return what the constructor stored.
 */
package com.briberia.apps.hmp.Import;

import java.io.File;
import java.io.FileInputStream;

public class MorganAviFile extends File {
	private static final long serialVersionUID = 1L;

	private int raster_H = 0;
	private int raster_W = 0;
	private double frameRate = 0;
	private int frameCount = 0;
	
	
	/**
	 * Errors from opening or reading the file propagate out of the constructor, so any instance
	 * that is returned has already run parseHeader.
	 */
	public MorganAviFile(String filePath) throws Exception {
		super(filePath);

		parseHeader();
	}


	private void parseHeader() throws Exception {
		// The stream is closed in the finally block on every return path, including the early
		// returns when a check fails.
		FileInputStream fis = new FileInputStream(this);
		try {
			byte fileTypeHeader[] = new byte[4];
			int bytesRead = fis.read(fileTypeHeader);
			if (bytesRead != 4) {
				return;
			}			
			
			// First four bytes used to determine type of file
			if (fileTypeHeader[0] != (byte) 0x52 ||
					fileTypeHeader[1] != (byte) 0x49 || 
					fileTypeHeader[2] != (byte) 0x46 || 
					fileTypeHeader[3] != (byte) 0x46) {
				return;
			} 

			// Read a bunch of data, which should contain the necessary information to parse the AVI file header
			byte avibuf[] = new byte[4096];
			// bytesRead may be below 4096, or -1 at end of file; -1 makes the first scan skip, and
			// the method returns with the fields still zero.
			bytesRead = fis.read(avibuf);
			
			boolean stutter = true;
			int ptr = 0;
			
			// Scan through the AVI header looking for the starting point
			while (stutter && ptr + 8 <= bytesRead) {
				// Each && test consumes a byte through ptr++, so one iteration advances ptr by one
				// to eight bytes, and after a full match ptr sits just past the marker.
				if ((byte) avibuf[ptr++] == (byte) 0x76 &&
				    (byte) avibuf[ptr++] == (byte) 0x69 &&
					(byte) avibuf[ptr++] == (byte) 0x64 &&
					(byte) avibuf[ptr++] == (byte) 0x73 &&
					(byte) avibuf[ptr++] == (byte) 0x6d &&
					(byte) avibuf[ptr++] == (byte) 0x6a &&
					(byte) avibuf[ptr++] == (byte) 0x32 &&
					(byte) avibuf[ptr++] == (byte) 0x63) {
						stutter = false;
					}
			}
			
			if (stutter || ptr >= bytesRead) {
				return;
			}

			// Jump into body of header
			ptr += 12;

			// Assembles a little-endian 32-bit value. Each byte is masked after shifting because
			// Java bytes are signed and would otherwise fill the higher bits with ones; for
			// example, bytes E9 03 00 00 give 1001.
			int scale = (int)
				(((int) avibuf[ptr + 0]      & 0xFF)        |
		         (((int) avibuf[ptr + 1]) << 8  & 0xFF00)   |
		         (((int) avibuf[ptr + 2]) << 16 & 0xFF0000) |
		         (((int) avibuf[ptr + 3]) << 24 & 0xFF000000));
			ptr += 4;

			int rate = (int)
				(((int) avibuf[ptr + 0]      & 0xFF)        |
		         (((int) avibuf[ptr + 1]) << 8  & 0xFF00)   |
		         (((int) avibuf[ptr + 2]) << 16 & 0xFF0000) |
		         (((int) avibuf[ptr + 3]) << 24 & 0xFF000000));
			ptr += 4;

			int start = (int)
				(((int) avibuf[ptr + 0]      & 0xFF)        |
		         (((int) avibuf[ptr + 1]) << 8  & 0xFF00)   |
		         (((int) avibuf[ptr + 2]) << 16 & 0xFF0000) |
		         (((int) avibuf[ptr + 3]) << 24 & 0xFF000000));
			ptr += 4;

			int length = (int)
				(((int) avibuf[ptr + 0]      & 0xFF)        |
		         (((int) avibuf[ptr + 1]) << 8  & 0xFF00)   |
		         (((int) avibuf[ptr + 2]) << 16 & 0xFF0000) |
		         (((int) avibuf[ptr + 3]) << 24 & 0xFF000000));
			ptr += 4;

			// Jump past large data items
			ptr += 12;
			
			// Rectangle edges are 16-bit little-endian values; width and height come from their
			// differences below.
			int left = (int) ( ((int) avibuf[ptr + 0]      & 0xFF) |
	                           ((int) avibuf[ptr + 1] << 8 & 0xFF00));
			ptr += 2;
			
			int top = (int) ( ((int) avibuf[ptr + 0]      & 0xFF) |
	                          ((int) avibuf[ptr + 1] << 8 & 0xFF00));
			ptr += 2;
			
			int right = (int) ( ((int) avibuf[ptr + 0]      & 0xFF) |
	                            ((int) avibuf[ptr + 1] << 8 & 0xFF00));
			ptr += 2;
			
			int bottom = (int) ( ((int) avibuf[ptr + 0]      & 0xFF) |
	                             ((int) avibuf[ptr + 1] << 8 & 0xFF00));
			ptr += 2;

			// Reset because the first scan left it false; the second scan starts where the
			// rectangle ended.
			stutter = true;

			// Scan the header looking for the next set of data
			while (stutter && ptr < bytesRead) {
				if ((byte) avibuf[ptr++] == (byte) 0x73 &&
					(byte) avibuf[ptr++] == (byte) 0x74 &&
					(byte) avibuf[ptr++] == (byte) 0x72 &&
					(byte) avibuf[ptr++] == (byte) 0x66) {
					stutter = false;
					// Skips the four bytes after the marker so ptr lands on structSize.
					ptr += 4;
				}
			}
			
			long structSize = 0;
			long orig_W = 0;
			long orig_H = 0;
			
			// Without the second marker, orig_W and orig_H stay 0, so a zero or inverted rectangle
			// then yields zero dimensions.
			if (stutter == false) {
				structSize = (int)
					(((int) avibuf[ptr + 0]      & 0xFF)        |
			         (((int) avibuf[ptr + 1]) << 8  & 0xFF00)   |
			         (((int) avibuf[ptr + 2]) << 16 & 0xFF0000) |
			         (((int) avibuf[ptr + 3]) << 24 & 0xFF000000));
				ptr += 4;

				orig_W = ((long) avibuf[ptr + 0]      & 0xFF)        |
	                     (((long) avibuf[ptr + 1]) << 8  & 0xFF00)   |
	                     (((long) avibuf[ptr + 2]) << 16 & 0xFF0000) |
	                     (((long) avibuf[ptr + 3]) << 24 & 0xFF000000);
				ptr += 4;

				orig_H = ((long) avibuf[ptr + 0]      & 0xFF)        |
			             (((long) avibuf[ptr + 1]) << 8  & 0xFF00)   |
			             (((long) avibuf[ptr + 2]) << 16 & 0xFF0000) |
			             (((long) avibuf[ptr + 3]) << 24 & 0xFF000000);
				ptr += 4;
			}

			// A positive rectangle wins; for example, top 0 and bottom 480 give a height of 480,
			// while an empty or inverted one falls back to orig_H.
			if (bottom - top > 0) {
				raster_H = bottom - top;
			} else {
				raster_H = (int) orig_H;
			}

			if (right - left > 0) {
				raster_W = right - left;
			} else {
				raster_W = (int) orig_W;
			}
			
			// Frames per second as rate over scale; for example, 30000 / 1001 gives about 29.97,
			// and a scale of 0 yields Infinity or NaN under double division rather than an
			// exception.
			frameRate = (double)(rate) / (double) scale;
			frameCount = length;
		} finally {
			fis.close();
		}
	}


	public int getRasterWidth() {
		return this.raster_W;
	}


	public int getRasterHeight() {
		return this.raster_H;
	}


	public int getFrameCount() {
		return this.frameCount;
	}


	public double getFrameRate() {
		return this.frameRate;
	}
}
