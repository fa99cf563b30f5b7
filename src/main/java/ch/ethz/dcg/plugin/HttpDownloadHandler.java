/*
 * Downloads a plugin by copying the URL held in its PluginInfo into the target file through
 * PluginUtils.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.PluginUtils;

import java.io.File;
import java.io.IOException;

/**
 * Download a plugin via http get
 */
public class HttpDownloadHandler implements DownloadHandler {
	public void downloadPlugin(final PluginInfo pluginInfo, final File dest) throws IOException {
		PluginUtils.download(pluginInfo.getUrl(), dest);
	}
}
