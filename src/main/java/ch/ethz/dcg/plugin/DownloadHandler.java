package ch.ethz.dcg.plugin;

import java.io.File;
import java.io.IOException;

/**
 * The interface responsible for downloading plugins
 */
public interface DownloadHandler {
	/**
	 * Download a plugin
	 * @param plugin the plugin to download
	 * @param target the location of the downloaded file
	 * @throws IOException
	 */
	public void downloadPlugin(final PluginInfo plugin, final File target) throws IOException;
}
