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

    public void onAdd(Extension extension)
    {
        // Extensions lacking the index key are not indexed; a duplicate key replaces the earlier
        // extension.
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
            // Removes whatever extension holds the key, even if it is a later one with the same
            // key.
            index.remove(key);
        }
    }
}
