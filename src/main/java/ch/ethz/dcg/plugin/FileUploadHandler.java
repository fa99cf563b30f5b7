package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Uploads a plugin to a repository on the local file system (a file: url). The zip is copied to
 * [directory]/[key as path]/plugin.zip and its version is entered in [directory]/versions.txt,
 * the layout the ProfileSearchHandler reads.
 */
public class FileUploadHandler implements UploadHandler {
	public void uploadPlugin(PluginInfo info, File file, String serverUrl) {
		try {
			// Only the path of the URL is used, e.g. "file:/srv/repo" gives /srv/repo.
			File directory = new File(new URL(serverUrl).getPath());
			// Dots in the key become directories: key "a.b" goes to [directory]/a/b/.
			File target = new File(directory, info.getKey().replace('.', File.separatorChar) + File.separator + PluginContainer.NEW_PLUGIN_DEFINITION_FILE_NAME);
			target.getParentFile().mkdirs();
			if (!FileUtils.copy(file, target))
				throw new IOException("Unable to copy '" + file + "' to '" + target + "'");

			File versionsFile = new File(directory, PluginContainerImpl.VERSIONS_FILE_NAME);
			Properties versions = new Properties();
			// The existing entries are read first, so other plugins' versions survive the rewrite
			// of the whole file.
			if (versionsFile.exists()) {
				FileInputStream in = new FileInputStream(versionsFile);
				try {
					versions.load(in);
				} finally {
					in.close();
				}
			}
			versions.setProperty(info.getKey() + ".version", info.getVersion());
			FileOutputStream out = new FileOutputStream(versionsFile);
			try {
				versions.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new ContainerException("Unable to upload the plugin to '" + serverUrl + "'.", info.getKey(), e);
		}
	}
}
