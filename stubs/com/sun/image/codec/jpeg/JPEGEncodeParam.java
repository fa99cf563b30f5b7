/*
 * Stand-in for the JPEG codec of the old JDK (com.sun.image.codec.jpeg): the encoding quality.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
	float quality = 0.75f;

	/** The quality from 0 to 1; forceBaseline has no meaning for the javax.imageio writer. */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
