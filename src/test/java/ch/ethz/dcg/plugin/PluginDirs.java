package ch.ethz.dcg.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds default plugin dirs and plugin repositories for the tests.
 */
public final class PluginDirs {
	/** The default plugins dir the build makes from profile/. */
	public static final File BUILT_PROFILE = new File("target/profile");

	/**
	 * A copy of the built default plugins dir with test plugins added and listed, each given as
	 * key=version or key=version=plugin class (Greeting when none is given).
	 */
	public static File defaults(File dir, String... plugins) throws IOException {
		copy(BUILT_PROFILE, dir);
		StringBuilder versions = new StringBuilder(new String(Files.readAllBytes(new File(dir, "versions.txt").toPath()), "UTF-8"));
		for (String plugin : plugins) {
			String[] keyVersion = plugin.split("=");
			zip(new File(dir, keyVersion[0].replace('.', '/') + "/plugin.zip"), keyVersion[0], keyVersion[1],
					keyVersion.length > 2 ? keyVersion[2] : Greeting.class.getName());
			versions.append("\n" + keyVersion[0] + ".version=" + keyVersion[1] + "\n");
		}
		Files.write(new File(dir, "versions.txt").toPath(), versions.toString().getBytes("UTF-8"));
		return dir;
	}

	/** Writes a test plugin's zip holding its plugin.xml; the plugin class is Greeting. */
	public static File zip(File zipFile, String key, String version) throws IOException {
		return zip(zipFile, key, version, Greeting.class.getName());
	}

	/** Writes a test plugin's zip holding its plugin.xml, named by its key. */
	public static File zip(File zipFile, String key, String version, String pluginClass) throws IOException {
		zipFile.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("plugin.xml"));
		out.write(("<plugin><name>" + key + "</name><version>" + version + "</version>"
				+ "<class>" + pluginClass + "</class></plugin>").getBytes("UTF-8"));
		out.close();
		return zipFile;
	}

	public static void copy(File from, File to) throws IOException {
		if (from.isDirectory()) {
			to.mkdirs();
			for (File child : from.listFiles())
				copy(child, new File(to, child.getName()));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
