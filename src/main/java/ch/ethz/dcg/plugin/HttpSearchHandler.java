/*
 * Reads one server's plugin catalog into infos. It first requests the XML versions file; if that
 * raises an IOException, it falls back to a properties-format versions file. Each of the two
 * parsers adds one entry per plugin it finds.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.config.XmlConfiguration;
import ch.ethz.dcg.plugin.util.PluginUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Get versions files from a HTTP server
 */
public class HttpSearchHandler implements SearchHandler {
	public void findPlugins(final PluginInfoServer server, final PluginInfos infos) {
		try {
			/*
			 * Get the versions file and add the downloadInfo that it points to
			 */
			InputStream inputStream = PluginUtils.getStream(server.getURL() + "/" + PluginContainerImpl.VERSIONS_FILE_NAME_XML);
			Reader reader = new InputStreamReader(inputStream);
			Configuration xmlConfig = new XmlConfiguration(reader, "", PluginContainerImpl.VERSIONS_FILE_NAME_XML);

			parseVersionFile(xmlConfig, infos, server);
		} catch (IOException ioe) {
			// we also accept txt files
			Properties properties = new Properties();

			/*
			 * Download the versions file
			 */
			try {
				InputStream inputStream = PluginUtils.getStream(server.getURL() + "/"
						+ PluginContainerImpl.VERSIONS_FILE_NAME);
				try {
					properties.load(inputStream);
				} finally {
					inputStream.close();
				}
			} catch (IOException e) {
				// If both formats fail, a ContainerException is thrown with the second error as
				// its cause.
				throw new ContainerException("Unable to download the version file from '"
						+ server.getURL() + "'.", null, e);
			}

			/*
			 * Parse the versions file
			 */
			parseVersionFile(properties, infos, server);
		}
	}

	/**
	 * Parse the downloaded config file and generate download infos
	 * 
	 * @param properties the properties file downloaded
	 */
	protected void parseVersionFile(final Properties properties
			, final PluginInfos infos, final PluginInfoServer server) {
		for (Map.Entry<Object,Object> entry : properties.entrySet()) {
			String key = (String) entry.getKey();

			// Only keys ending in ".version" start an entry. For example, "a.b.version=1.2" gives
			// key "a.b" and version "1.2", and a.b.description, a.b.name and a.b.url are then
			// looked up, each optional.
			if (!key.endsWith(".version"))
				continue;

			key = key.substring(0, key.length() - ".version".length());
			String version = (String) entry.getValue();

			String descr = properties.getProperty(key + ".description");
			if (descr == null)
				descr = "";

			String name = properties.getProperty(key + ".name");
			if (name == null)
				name = key;

			String url = properties.getProperty(key + ".url");
			// Without an explicit url, a path is built from the key and version by getDownloadUrl.
			if (url == null)
				url = getDownloadUrl(server, key, version);

			infos.addInfo(key, version, name, descr, url, server);
		}
	}

	protected void parseVersionFile(final Configuration xmlConfig
			, final PluginInfos infos, final PluginInfoServer server) {
		/*
		 * Add all the plugins listed in the versions file
		 */
		Iterator<?> versions = xmlConfig.find("PluginInfo").iterator();
		while (versions.hasNext()) {
			Configuration plugin = (Configuration) versions.next();

			// XML fields are passed on as read, with none of the defaults that the properties
			// parser applies.
			String key = plugin.get("key");
			String version = plugin.get("version");
			String name = plugin.get("name");
			String descr = plugin.get("description");
			String url = plugin.get("url");

			infos.addInfo(key, version, name, descr, url, server);
		}
	}

	protected String getDownloadUrl(final PluginInfoServer server, final String key, final String version) {
		// For a server URL S, key "a.b" and version "1.2", this gives "S/a/b/a.b_1.2.zip".
		return server.getURL() + "/" + key.replace('.', '/') + "/" + key
				+ "_" + version + ".zip";
	}

}
