package ch.ethz.dcg.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * A map read on first use from a gzip'd file holding a serialized map, whose classes are resolved
 * through the given class loader. A missing or unreadable file gives an empty map.
 */
public class LazyHashMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final transient File file;
	private final transient ClassLoader loader;
	private transient boolean loaded;

	public LazyHashMap(File file, ClassLoader loader) {
		this.file = file;
		this.loader = loader;
	}

	/**
	 * Synchronized, so concurrent first uses read the file only once.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void load() {
		if (loaded)
			return;
		// Set before reading, so a missing or unreadable file is not tried again and the map stays
		// empty.
		loaded = true;
		if (!file.exists())
			return;
		try {
			InputStream in = new GZIPInputStream(new FileInputStream(file));
			try {
				ObjectInputStream objects = new ObjectInputStream(in) {
					protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
						// Resolves the stored classes through the given loader without
						// initializing them.
						return Class.forName(description.getName(), false, loader);
					}
				};
				super.putAll((Map<K, V>) objects.readObject());
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only entrySet and size trigger the load; the other methods act on the map as it stands.
	 */
	public Set<Map.Entry<K, V>> entrySet() {
		load();
		return super.entrySet();
	}

	public int size() {
		load();
		return super.size();
	}
}
