/*
 * Registers plug-in objects under every interface they implement and every class in their
 * hierarchy below Object, so a lookup by any such type finds them. register and remove walk the
 * same set of types, keeping each type's list in step. Lists emptied by remove are dropped from
 * the table. find returns a copy of a type's list, while findFirst returns the earliest registered
 * object still present for that type.
 */
package ch.ethz.dcg.plugin.util;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public final class SimpleContainer
{
    private Hashtable<Class<?>, Collection<Object>> pluginsByInterface = new Hashtable<Class<?>, Collection<Object>>();

    /**
     * Returns the table itself rather than a copy, unlike find.
     */
    public Hashtable<Class<?>, Collection<Object>> getAll()
    {
        return pluginsByInterface;
    }

    public synchronized Collection<Object> find(Class<?> interfaceClass)
    {
        Collection<Object> plugins = pluginsByInterface.get(interfaceClass);
        if (plugins == null)
        {
            return new Vector<Object>();
        }

        // The copy lets callers iterate while plug-ins are later registered or removed.
        Collection<Object> copy = new Vector<Object>();
        copy.addAll(plugins);
        return copy;
    }

    public synchronized Object findFirst(Class<?> interfaceClass)
    {
        Collection<Object> plugins = pluginsByInterface.get(interfaceClass);
        if (plugins != null && !plugins.isEmpty())
        {
            return plugins.iterator().next();
        }

        return null;
    }

    public synchronized void register(Object plugin)
    {
        // interfaces
        for (Class<?> interfaceClass : PluginUtils.getInterfaces(plugin.getClass()))
        {
            add(interfaceClass, plugin);
        }

        // superclasses
        for (Class<?> clazz = plugin.getClass(); !clazz.equals(Object.class); clazz = clazz.getSuperclass())
        {
            add(clazz, plugin);
        }
    }

    public synchronized void remove(Object plugin)
    {
        // interfaces
        for (Class<?> interfaceClass : PluginUtils.getInterfaces(plugin.getClass()))
        {
            remove(interfaceClass, plugin);
        }

        // superclasses
        for (Class<?> clazz = plugin.getClass(); !clazz.equals(Object.class); clazz = clazz.getSuperclass())
        {
            remove(clazz, plugin);
        }
    }

    private void add(Class<?> interfaceClass, Object plugin)
    {
        Collection<Object> plugins = pluginsByInterface.get(interfaceClass);
        if (plugins == null)
        {
            plugins = new Vector<Object>();
            pluginsByInterface.put(interfaceClass, plugins);
        }

        // Registering the same object twice adds it twice to each list, since a Vector keeps
        // duplicates.
        plugins.add(plugin);
    }

    private void remove(Class<?> interfaceClass, Object plugin)
    {
        Collection<Object> plugins = pluginsByInterface.get(interfaceClass);
        if (plugins != null)
        {
            // Vector.remove drops only the first equal element, so one remove call undoes one
            // register call.
            plugins.remove(plugin);
            if (plugins.isEmpty())
            {
                pluginsByInterface.remove(interfaceClass);
            }
        }
    }
}
