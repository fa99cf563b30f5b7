package ch.ethz.dcg.spamato.peerato.common.msg.data;

import ch.ethz.dcg.spamato.peerato.common.util.XmlObjectStream;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The description of a shared file ([name].hashfile.xml): its name, its length and its id.
 */
public class HashFile {
	private final String fileName;
	private final long length;
	private final Hash fileId;

	/** The description of a file, with its content's hash as id. */
	public HashFile(File file) throws IOException {
		// The name only, without the directory.
		this.fileName = file.getName();
		this.length = file.length();
		// The id depends only on the content, so two files with the same content have the same id
		// whatever their names.
		this.fileId = Hash.fromFile(file);
	}

	public Hash getFileId() {
		return fileId;
	}

	public static HashFile readFromFile(File file) throws IOException, MalformedHashFileException {
		ObjectInputStream in = new XmlObjectStream().createObjectInputStream(file);
		try {
			return (HashFile) in.readObject();
		} catch (ClassNotFoundException | RuntimeException e) {
			throw new MalformedHashFileException("No hash file: " + file, e);
		} finally {
			in.close();
		}
	}

	public void writeToFile(File file) throws IOException {
		ObjectOutputStream out = new XmlObjectStream().createObjectOutputStream(file);
		out.writeObject(this);
		out.close();
	}
}
