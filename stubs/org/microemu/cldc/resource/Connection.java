/*
 * Stand-in for the handset's resource: Connector scheme, which MicroEmulator lacks: resource:///name
 * opens the file /name from the MIDlet's class path as an input connection.
 */
package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.InputConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, InputConnection {

	private String path;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		path = name.substring("resource://".length());
		if (getClass().getResource(path) == null) throw new ConnectionNotFoundException(name);
		return this;
	}

	public InputStream openInputStream() throws IOException {
		return getClass().getResourceAsStream(path);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public void close() {
	}
}
