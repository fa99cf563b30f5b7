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
            // Removes the key only while this extension holds it.
            index.remove(key, extension);
        }
    }
}
