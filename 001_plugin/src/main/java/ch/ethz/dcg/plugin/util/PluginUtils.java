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

public final class PluginUtils {

	/**
	 * Creates a new Object instance of the given clazz.
	 * 
	 * @param pluginClazz The clazz implementing the plugin interface
	 * @param container The SimpleContainer containing the necessary class instances
	 * @param parameters Optional map with the parameters to be injected (can be null)
	 * @return a new instance of the plugin
	 */
	@SuppressWarnings("unchecked")
	public static  Object create(Class<?> pluginClazz, SimpleContainer container, HashMap<Class<?>, Object> parameters) {
		try {
			// Only the first public constructor is used, and which one comes first is not fixed,
			// so plugin classes should declare a single public constructor.
			Constructor<?>[] constructors = pluginClazz.getConstructors();
			if (constructors.length == 0)
				throw new ContainerException("no constrcutor found", null);
			Constructor con = constructors[0];			      		
			Class[] paramTypes = con.getParameterTypes();			
			Object[] params = new Object[paramTypes.length];			
			for (int i = 0; i < params.length; i++) {
				Object param = null;
				// Explicit parameters take precedence over container lookups; the match is on the
				// exact declared parameter type.
				if (parameters != null)
					param = parameters.get(paramTypes[i]);
				if (param == null && container != null) 
					param = container.findFirst(paramTypes[i]); 
				if (param == null) {						
					throw new RuntimeException( pluginClazz.getName() + ": " + (i+1) + ". parameter '" + paramTypes[i].getName() + "' not found." );
				} 
				params[i] = param;
			}	  			
			return con.newInstance(params);
		}catch (Exception e){
			// A ContainerException is rethrown unchanged; any other failure, including a missing
			// parameter, is wrapped with the class name.
			throw (e instanceof ContainerException ? (ContainerException) e : new ContainerException("Unable to create an instance of '" + pluginClazz.getName() + "'", null, e));
		}
	}
	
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
	
	public static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
			return true;
		}catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * A simple method splitting the given list.
	 *
	 * @param strList
	 * @param delimiter
	 * @return
	 */
	public static Collection<String> split(String strList, char delimiter) {  
		ArrayList<String> list = new ArrayList<String>();
		int index;
		// Pieces are trimmed and empty ones dropped. Example: " a, ,b," with ',' gives [a, b]; an
		// empty or blank input gives an empty list.
		do {
			strList = strList.trim();
			index = strList.indexOf(delimiter);
			if (index ==-1 && strList.length() > 0) {
				list.add(strList);
			}else if (index >= 0){
				String value = strList.substring(0, index).trim();
				strList = strList.substring(index + 1);
				if (value.length() > 0)
					list.add(value);					
			}
		}while(index >= 0);
		return list;
	}
	
	/**
	 * Downloads a URL to a file.
	 *
	 * @param url
	 * @param target
	 * @throws IOException
	 */
	public static void download(String url, File target) throws IOException {
		// Assumes target has a parent directory; the file is deleted before the copy so the old
		// contents never remain.
		target.getParentFile().mkdirs();
		InputStream in = PluginUtils.getStream(url);
		FileUtils.delete(target);
		FileOutputStream out = new FileOutputStream(target);
		boolean ok = FileUtils.copy(in, out);
			// The output stream is not closed here, so closing it depends on FileUtils.copy.
			if (!ok)
			throw new IOException("Unable to download the plugin form '" + url + "'");
	}
	
	/**
	 * Returns a reading stream on the given url (http://, file:/ or jar://)
	 *
	 * @param url
	 * @return an InputStream
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static InputStream getStream(String url) throws IOException {
		URL objUrl = new URL(url);
		return new BufferedInputStream((InputStream) objUrl.getContent());
	}
	
	public static String getProtocol(String url) {
		// Throws StringIndexOutOfBoundsException when the url contains no colon.
		return url.substring(0, url.indexOf(":"));
	}

	
	/**
	 * Tries to close the given InputStream ignoring any errors.
	 * 
	 * @param in
	 */
	public static void close(InputStream in) {
		try {			
			if (in != null)
				in.close();			
		} catch (Exception e) {}
	}
	
	/**
	 * Tries to close the given OutputStream ignoring any errors.
	 * 
	 * @param out
	 */
	public static void close(OutputStream out) {
		try {			
			if (out != null)
				out.close();			
		} catch (Exception e) {}
	}
	
	/**
	 * Tries to close the given ZipFile ignoring any errors.
	 * 
	 * @param zip
	 */
	public static void close(ZipFile zip) {
		try {			
			if (zip != null)
				zip.close();			
		} catch (Exception e) {}
	}
	
	public static HashSet<Class<?>> getInterfaces(Class<?> clazz) {
		return getInterfaces(clazz, new HashSet<Class<?>>());
	}
	
	private static HashSet<Class<?>> getInterfaces(Class<?> clazz, HashSet<Class<?>> interfaces) {
		Class<?>[] classes = clazz.getInterfaces();
		for (int i = 0; i < classes.length; i++) {
			Class<?> interfaceClass = classes[i];
			// The set doubles as the visited marker, so an interface that is reached through
			// several paths is walked only once.
			if (!interfaces.contains(interfaceClass)) {
				interfaces.add(interfaceClass);				
				getInterfaces(interfaceClass, interfaces);				
			}
		}
		// Superclasses are walked as well, so interfaces that are inherited but not declared
		// directly are included.
		if(!clazz.isInterface() && clazz.getSuperclass() != null) {
			getInterfaces(clazz.getSuperclass(), interfaces);			
		}			
		return interfaces;
	}
	
	/**
	 * Joins the given collection together using the separator.
	 *
	 * @param collection
	 * @param separator
	 * @return
	 */
	public static String join(Collection<String> collection, String separator){
		Iterator<String> iterator = collection.iterator();
		StringBuffer buffer = new StringBuffer();
		while (iterator.hasNext()){
			buffer.append(iterator.next().toString());
			if (iterator.hasNext())
				buffer.append(separator);
		}
		return buffer.toString();
	}
	

}
