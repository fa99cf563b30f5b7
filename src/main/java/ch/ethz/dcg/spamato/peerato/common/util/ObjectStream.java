/*
 * Abstract factory for object streams over byte streams; subclasses supply the encoding, and the
 * File overloads open the file and hand it on.
 */
package ch.ethz.dcg.spamato.peerato.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * The encoding of the objects the peerato servers exchange and keep.
 */
public abstract class ObjectStream {

	public abstract ObjectInputStream createObjectInputStream(InputStream in) throws IOException;

	public abstract ObjectOutputStream createObjectOutputStream(OutputStream out) throws IOException;

	public ObjectInputStream createObjectInputStream(File file) throws IOException {
		// A missing or unreadable file fails here with FileNotFoundException, before any decoding.
		return createObjectInputStream(new FileInputStream(file));
	}

	public ObjectOutputStream createObjectOutputStream(File file) throws IOException {
		// FileOutputStream truncates an existing file, so a write replaces the old content.
		return createObjectOutputStream(new FileOutputStream(file));
	}
}
