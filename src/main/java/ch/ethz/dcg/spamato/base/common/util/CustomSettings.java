package ch.ethz.dcg.spamato.base.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Settings of a server program, kept as key=value lines in a file of the working directory. A
 * key the file lacks has its default; a missing file is written with the defaults, headed by the
 * description.
 */
public abstract class CustomSettings {
	protected static CustomSettings theInstance;

	protected Hashtable<String, String> defaults = new Hashtable<String, String>();
	private final Properties settings = new Properties();

	protected CustomSettings() {
		// The defaults come first, since a missing file is written from them.
		buildDefaultsTable();
		File file = new File(getFileName());
		try {
			// An existing file is loaded as it stands; keys it lacks fall back to the defaults in
			// getSetting and are not added to the file.
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} else {
				Properties stored = new Properties();
				stored.putAll(defaults);
				OutputStream out = new FileOutputStream(file);
				try {
					stored.store(out, getDescription());
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			// An I/O failure is only printed; the keys read so far and the defaults still apply.
			System.err.println("Unable to read or write the settings " + file.getAbsolutePath() + ": " + e);
		}
	}

	public abstract void buildDefaultsTable();

	public abstract String getDescription();

	protected abstract String getFileName();

	public String getSetting(String key) {
		// The file's value wins, else the default; null when neither has the key.
		return settings.getProperty(key, defaults.get(key));
	}

	public int getIntSetting(String key) {
		// A missing or non-numeric setting throws NumberFormatException.
		return Integer.parseInt(getSetting(key));
	}
}
