package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.UniqueIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

/**
 * @see ExtensionPoint
 */
public final class ExtensionPointImpl implements ExtensionPoint {
	private String id;
	private UniqueIndex index; 
	private ArrayList<Extension> extensions = new ArrayList<Extension>();
	private Vector<ExtensionListener> listeners = new Vector<ExtensionListener>();

	protected ExtensionPointImpl(String id, String indexKey) {
		this.id = id;

		// Only a non-empty indexKey creates an index. As a listener it sees every add and remove.
		if ((indexKey != null) && (indexKey.length() > 0)) {
			this.index = new UniqueIndex(indexKey);
			addListener(this.index);
		}
	}

	/**
	 * See {@link ExtensionPointImpl#id}.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Validates the new extension. A plugin can satisfy that the new extension
	 * satisfies a specific interface or other conditions
	 */
	private void validate(final Extension extension) {
		
	}
	
	/**
	 * Adds a listener, executes onAdd for all the existing extensions
	 */
	public synchronized void addListener(ExtensionListener listener) {
		// A new listener first gets onAdd for every existing extension, so it sees the same set as
		// earlier listeners. A throwing listener is printed and the next extension is still
		// delivered.
		for (Extension extension : extensions) {
			try {
				listener.onAdd(extension);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		this.listeners.add(listener);
	}

	/**
	 * Removes a listener
	 */
	public synchronized void removeListener(ExtensionListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Adds an extension and calls all the listeners; one whose key the index holds already is
	 * ignored
	 */
	public synchronized void addExtension(Extension extension) {
		validate(extension);
		// Because the index is itself a listener, it learns a key only through the onAdd calls
		// below.
		if (this.index != null && this.index.contains(extension))
			return;
		this.extensions.add(extension);

		for(ExtensionListener listener : listeners) {
			try {
				listener.onAdd(extension);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Finds an extension using the unique index; without an index there is none
	 */
	public Extension findExtension(final String value) {
		return (this.index == null ? null : this.index.get(value));
	}

	/**
	 * Removes an extension
	 */
	public synchronized void removeExtension(final Extension extension) {
		// Listeners get onRemove even when the extension was not in the list.
		this.extensions.remove(extension);

		for(ExtensionListener listener : listeners) {
			try {
				listener.onRemove(extension);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Returns a copy of all the extensions
	 */
	public synchronized Collection<Extension> getExtensions() {
		return new ArrayList<Extension>(this.extensions);
	}

	/**
	 * Returns the instances corresponding to <code>instanceClassName</code>
	 * using the getInstance(String) method of Extension
	 * 
	 * @param instanceClassName the key corresponding to the class that you 
	 * want to return its class name 
	 * @return an ArrayList of objects
	 */
	public synchronized Collection<Object> getInstances(String instanceClassName) {
		ArrayList<Object> objects = new ArrayList<Object>(extensions.size());
		// An extension whose getInstance throws is left out, so the result can be shorter than the
		// extension list.
		for (int i = 0; i < extensions.size(); ++i) {
			try {
				Extension extension = extensions.get(i);
				objects.add(extension.getInstance(instanceClassName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return objects;
	}
}
