/*
 * Stand-in for the KDDI handset API class com.kddi.media.MediaResource, which no registry
 * serves: it only holds the sound data and its type for MediaPlayerBox.
 */
package com.kddi.media;

public class MediaResource {

	final byte[] data;
	final String type;

	public MediaResource(byte[] data, String type) {
		this.data = data;
		this.type = type;
	}
}
