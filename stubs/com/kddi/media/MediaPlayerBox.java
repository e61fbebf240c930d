/*
 * Stand-in for the KDDI handset API class com.kddi.media.MediaPlayerBox, the handset's sound
 * player, which no registry serves. It is silent: play() starts the current resource and, once
 * a nominal length worked out from the data size has passed with no stop() or new play(), tells
 * each listener stateChanged(this, 2, 0), the end of the track.
 */
package com.kddi.media;

import java.util.Vector;

public class MediaPlayerBox {

	/** Nominal playing time per byte of sound data. */
	static final int MS_PER_BYTE = 1;

	private MediaResource resource;
	private final Vector listeners = new Vector();
	/** Counts play() and stop() calls, so an end event of an older play() is dropped. */
	private int run;

	public MediaPlayerBox(MediaResource resource, int type) {
		this.resource = resource;
	}

	public synchronized void setResource(MediaResource resource) {
		this.resource = resource;
	}

	public synchronized MediaResource getResource() {
		return resource;
	}

	public synchronized void unsetResource(MediaResource resource) {
		if (this.resource == resource) this.resource = null;
	}

	public void addMediaEventListener(MediaEventListener listener) {
		listeners.addElement(listener);
	}

	public synchronized void play() {
		final int mine = ++run;
		if (resource == null) return;
		final long length = (long) resource.data.length * MS_PER_BYTE;
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(length);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (MediaPlayerBox.this) {
					if (mine != run) return;
					run++;
				}
				for (int i = 0; i < listeners.size(); i++) {
					((MediaEventListener) listeners.elementAt(i)).stateChanged(MediaPlayerBox.this, 2, 0);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public synchronized void stop() {
		run++;
	}
}
