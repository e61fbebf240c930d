/*
 * Stand-in for the KDDI handset API interface com.kddi.media.MediaEventListener, which no
 * registry serves.
 */
package com.kddi.media;

public interface MediaEventListener {

	void stateChanged(MediaPlayerBox box, int state, int data);
}
