/*
 * Stand-in for the JPEG codec of the old JDK (com.sun.image.codec.jpeg), which Java 17 no longer
 * has: just the members the runtime charts call. The encoding is handed on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
		return new JPEGImageEncoder(out);
	}

	/**
	 * The image is ignored here, while the old JDK codec set the defaults from it.
	 */
	public static JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
		return new JPEGEncodeParam();
	}
}
