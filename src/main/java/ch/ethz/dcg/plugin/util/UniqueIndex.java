package ch.ethz.dcg.plugin.util;

import ch.ethz.dcg.plugin.Extension;
import ch.ethz.dcg.plugin.ExtensionListener;

import java.util.Hashtable;

public final class UniqueIndex implements ExtensionListener
{
    private String indexKey;

    protected Hashtable<String, Extension> index = new Hashtable<String, Extension>();

    public UniqueIndex(String indexKey)
    {
        this.indexKey = indexKey;
    }

    public Extension get(String key)
    {
        return index.get(key);
    }

    /**
     * Whether the key of the extension is indexed already.
     */
    public boolean contains(Extension extension)
    {
        String key = extension.getConfig().get(indexKey);
        return key != null && index.containsKey(key);
    }

    public void onAdd(Extension extension)
    {
        // Extensions lacking the index key are not indexed; the extension point adds no extension
        // whose key is indexed already.
        String key = extension.getConfig().get(indexKey);
        if (key != null)
        {
            index.put(key, extension);
        }
    }

    public void onRemove(Extension extension)
    {
        String key = extension.getConfig().get(indexKey);
        if (key != null)
        {
            // Removes the key only while this extension holds it.
            index.remove(key, extension);
        }
    }
}
