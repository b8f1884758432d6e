/*
 * Builds a fixed-size 102x126, 24-bit BMP image in a caller-supplied buffer from packed three-byte
 * pixel data, and optionally writes the buffer to a file. The static header is copied first, then
 * the pixel bytes are reordered and laid out in padded rows behind it. The class also loads two
 * native libraries and declares the native HS_RAW2BMP entry point that they supply.
 */
package com.example.libdecodewlt;

import java.io.File;
import java.io.FileOutputStream;

public class RAW2BMP {

	// 54-byte BMP header for a 102x126, 24-bit image
	static byte[] bmpHeader = {

			0x42, 0x4d, // file type
			(byte) 0xce, (byte) 0x97, 0x0, 0x0, // file size
			0x0, 0x0, // reserved1
			0x0, 0x0, // reserved2
			0x36, 0x0, 0x0, 0x0, // offset of pixel data
			0x28, 0x0, 0x0, 0x0, // bitmap header size
			0x66, 0x0, 0x0, 0x0, // width
			0x7e, 0x0, 0x0, 0x0, // height
			0x1, 0x0, 0x18, 0x0, // format: planes (2 bytes), bitcount (2 bytes)
			0x0, 0x0, 0x0, 0x0, // compression
			0x0, 0x0, 0x0, 0x0, // image data size
			0x0, 0x0, 0x0, 0x0, // horizontal resolution in pixels/meter
			0x0, 0x0, 0x0, 0x0, // vertical resolution in pixels/meter
			0x0, 0x0, 0x0, 0x0, // # colors in palette
			0x0, 0x0, 0x0, 0x0  // # important colors
	};

	static {
		// Loading happens in the static initializer, so both libraries are in place before
		// HS_RAW2BMP can be called; if either fails to load, class initialization fails.
		System.loadLibrary("_HS_idcard"); 
		System.loadLibrary("_HS_100NMLin"); 
		
	}

	public static native int HS_RAW2BMP(byte[] raw, byte[] bmp, int type);

	// Converts BGR pixel data into a BMP buffer and, if a path is given, writes it to that file
	public static void BGR2BMP(byte[] BGRbuf, byte[] bmpBuf, String filepath) {

		int i = 0;

		// bmpBuf must hold at least 54 + 126*308 = 38862 bytes and BGRbuf at least 38556, or an
		// ArrayIndexOutOfBoundsException is thrown; the header fixes the image at 102x126
		// regardless of the input.
		for (i = 0; i < bmpHeader.length; i++) {
			bmpBuf[i] = bmpHeader[i];
		}

		byte[] bmpRgb = new byte[38556]; // image data (width*height*3 = 102*126*3)
		// swap the first and third byte of every pixel
		for (i = 0; i < 38556; i += 3) {
			bmpRgb[i] = BGRbuf[i + 2];
			bmpRgb[i + 2] = BGRbuf[i];
			bmpRgb[i + 1] = BGRbuf[i + 1];
		}

		// copy each 306-byte row into the BMP, rows padded to 308 bytes
		for (i = 0; i < 126; i++) {
			// BMP rows are padded to a multiple of 4 bytes, so 306 rounds up to 308 and row i
			// starts at 54 + i*308 (row 1 at offset 362); the two pad bytes per row are never
			// written and keep whatever bmpBuf already held.
			System.arraycopy(bmpRgb, i * 306, bmpBuf, i * 308 + 54, 306);
		}

		// no file is written for an empty path
		if ("".equals(filepath)) {
			// A null path is not equal to "", so it falls through to bytesToImageFile.
			return;
		}

		bytesToImageFile(bmpBuf, filepath);
	}

	/**
	 * Writes a byte[] to a file.
	 *
	 * @param bytes byte[]
	 * @param filepath     target file path
	 */
	private static void bytesToImageFile(byte[] bytes, String filepath) {
		FileOutputStream fos;
		try {
			File file = new File(filepath);
			fos = new FileOutputStream(file);
			fos.write(bytes, 0, bytes.length);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// Errors are only printed and never rethrown, so BGR2BMP returns normally even when no
			// file was written.
			e.printStackTrace();
		}
	}
}
