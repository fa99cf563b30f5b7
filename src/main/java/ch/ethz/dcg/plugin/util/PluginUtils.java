package ch.ethz.dcg.plugin.util;

import ch.ethz.dcg.plugin.ContainerException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipFile;

/**
 * General static methods useful for the plug-in management.
 */
public final class PluginUtils
{

    /**
     * create a new instance with dependency injection.
     *
     * @param clazz      the plugin class.
     * @param container  the container which provides the plugins for the dependency injection.
     * @param parameters parameters or null.
     * @return a new plugin instance.
     */
    public static Object create(Class<?> clazz, SimpleContainer container, HashMap<Class<?>, Object> parameters)
    {
        try
        {
            // retrieve first constructor. We assume that there is only one constructor
            Constructor[] constructors = clazz.getConstructors();
            if (constructors.length == 0)
            {
                throw new ContainerException("no constrcutor found", null);
            }

            // Uses the first public constructor only; with several, the choice depends on
            // reflection order.
            Constructor<?> con = constructors[0];
            Class[] paramTypes = con.getParameterTypes();

            Object[] params = new Object[paramTypes.length];
            for (int i = 0; i < params.length; i++)
            {
                Object param = null;

                if (parameters != null)
                {
                    // Explicit parameters are matched by exact declared type, not by subtype.
                    param = parameters.get(paramTypes[i]);
                }

                if (param == null && container != null)
                {
                    // Falls back to the first plug-in the container registered under that type.
                    param = container.findFirst(paramTypes[i]);
                }

                if (param == null)
                {
                    throw new RuntimeException(clazz.getName() + ": " + (i + 1) + ". parameter '" +
                            paramTypes[i].getName() + "' not found.");
                }
                params[i] = param;
            }

            return con.newInstance(params);
        } catch (Exception e)
        {
            // A ContainerException from here passes through unchanged; anything else, including
            // the missing-parameter error, is wrapped.
            throw (e instanceof ContainerException) ? (ContainerException) e : new ContainerException(
                    "Unable to create an instance of '" + clazz.getName() + "'", null, e);
        }
    }

    /**
     * Compares two dot-separated version strings.
     *
     * @param version1 the first version.
     * @param version2 the second version.
     * @return a negative value, zero or a positive value if v1 is lower, equal or higher than v2.
     */
    public static int compareVersions(String version1, String version2) {
        // Anything from the first underscore on is ignored, so "1.2_beta" compares equal to "1.2".
        if (version1.contains("_"))
            version1 = version1.substring(0, version1.indexOf("_"));
        if (version2.contains("_"))
            version2 = version2.substring(0, version2.indexOf("_"));
        String[] versions1 = version1.split("\\."); 
        String[] versions2 = version2.split("\\."); 
        
        for (int i = 0; i < Math.max(versions1.length, versions2.length); i++) {
            // Missing parts count as "0", so "1.2" equals "1.2.0". Example: "1.10" vs "1.9" gives
            // 10 - 9 = 1.
            String v1 = (i < versions1.length ? versions1[i] : "0");
            String v2 = (i < versions2.length ? versions2[i] : "0");

            if (isNumeric(v1) && isNumeric(v2)) {
                int i1 = Integer.parseInt(v1);
                int i2 = Integer.parseInt(v2);
                if (i1 != i2)
                    return i1 - i2;
            }else if (v1.compareTo(v2) != 0)
                return v1.compareTo(v2);
        }
        return 0;
    }

    /**
     * Splits on the delimiter, trims each item and drops empty ones, e.g. " a,,b " gives [a, b].
     */
    public static Collection<String> split(String strList, char delimiter)
    {
        ArrayList<String> list = new ArrayList<String>();
        int index;

        do
        {
            strList = strList.trim();
            index = strList.indexOf(delimiter);

            if (index == -1 && strList.length() > 0)
            {
                // add last element
                list.add(strList);
            }
            else if (index >= 0)
            {
                String value = strList.substring(0, index).trim();
                strList = strList.substring(index + 1);

                if (value.length() > 0)
                {
                    list.add(value);
                }
            }

        } while (index >= 0);

        return list;
    }

    public static boolean isNumeric(String value)
    {
        try
        {
            // Values outside the int range count as non-numeric.
            Integer.parseInt(value);
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    public static void download(String url, File target) throws IOException
    {

        // Fails with a NullPointerException if target has no parent directory.
        target.getParentFile().mkdirs();
        InputStream in = getStream(url);
        // The old file is deleted only after the source stream has opened, so an unreachable URL
        // leaves it in place. The source is closed when the target cannot be written.
        FileOutputStream out = null;
        try
        {
            FileUtils.delete(target);
            out = new FileOutputStream(target);
        } finally
        {
            if (out == null)
                close(in);
        }

        boolean ok = FileUtils.copy(in, out);
        if (!ok)
        {
            throw new IOException("Unable to download the plugin form '" + url + "'");
        }
    }

    /**
     * Opens a buffered stream on the content of the given URL.
     *
     * @param url the URL to read.
     * @return the buffered content stream.
     */
    public static InputStream getStream(String url) throws IOException
    {
        URL objUrl = new URL(url);
        // The cast requires that the URL handler returns an InputStream as its content.
        return new BufferedInputStream((InputStream) objUrl.getContent());
    }

    /**
     * @param uri the URI.
     * @return the part before the first colon.
     */
    public static String getProtocol(String uri)
    {
        // Throws StringIndexOutOfBoundsException when the string has no colon.
        return uri.substring(0, uri.indexOf(":"));
    }

    /**
     * Closes quietly: null is ignored and close errors are swallowed.
     */
    public static void close(InputStream in)
    {
        try
        {
            if (in != null)
                in.close();
        } catch (Exception e)
        {
        }
    }

    public static void close(OutputStream out)
    {
        try
        {
            if (out != null)
                out.close();
        } catch (Exception e)
        {
        }
    }

    public static void close(ZipFile zip)
    {
        try
        {
            if (zip != null)
                zip.close();
        } catch (Exception e)
        {
        }
    }

    public static HashSet<Class<?>> getInterfaces(Class<?> clazz)
    {
        return getInterfaces(clazz, new HashSet<Class<?>>());
    }

    private static HashSet<Class<?>> getInterfaces(Class<?> clazz, HashSet<Class<?>> interfaces)
    {
        Class[] classes = clazz.getInterfaces();
        for (int i = 0; i < classes.length; i++)
        {
            Class<?> interfaceClass = classes[i];
            // The visited check stops repeated work when interfaces are shared through several
            // paths.
            if (!interfaces.contains(interfaceClass))
            {
                interfaces.add(interfaceClass);
                getInterfaces(interfaceClass, interfaces);
            }
        }

        // Superclasses are walked so interfaces of ancestors are also collected.
        if (!clazz.isInterface() && clazz.getSuperclass() != null)
        {
            getInterfaces(clazz.getSuperclass(), interfaces);
        }

        return interfaces;
    }

    public static String join(Collection<String> collection, String separator)
    {
        Iterator<String> iterator = collection.iterator();
        StringBuffer buffer = new StringBuffer();
        while (iterator.hasNext())
        {
            buffer.append(iterator.next().toString());

            if (iterator.hasNext())
            {
                buffer.append(separator);
            }
        }

        return buffer.toString();
    }
}
