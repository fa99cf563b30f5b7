package ch.ethz.dcg.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds default plugin dirs, profiles and plugin repositories for the tests.
 */
public final class PluginDirs {
	/** The default plugins dir the build makes from profile/. */
	public static final File BUILT_PROFILE = new File("target/profile");

	/**
	 * A default plugins dir with the built runtime plugin and the given plugins: each a key of a
	 * built default plugin (taken from target/profile), or a test plugin given as key=version or
	 * key=version=plugin class (Greeting when none is given).
	 */
	public static File defaults(File dir, String... plugins) throws IOException {
		// The runtime plugin is copied before anything else, and the next line creates
		// versions.txt anew, so every plugin line after it must be appended.
		copy(new File(BUILT_PROFILE, "runtime"), new File(dir, "runtime"));
		write(new File(dir, "versions.txt"), "runtime.version=1.0.0\n");
		for (String plugin : plugins) {
			// One part is the key of a built plugin. Two or three parts make a test plugin:
			// "viagra=1.0=" + KeywordFilter.class.getName() splits into key, version and class.
			String[] keyVersion = plugin.split("=");
			if (keyVersion.length == 1) {
				// Dots in a key become directories: "filters.domainator" maps to
				// filters/domainator/plugin.zip.
				File zip = new File(BUILT_PROFILE, plugin.replace('.', '/') + "/plugin.zip");
				copy(zip, new File(dir, plugin.replace('.', '/') + "/plugin.zip"));
				Files.write(new File(dir, "versions.txt").toPath(), (plugin + ".version=1.0.0\n").getBytes("UTF-8"),
						StandardOpenOption.APPEND);
			} else {
				add(dir, keyVersion[0], keyVersion[1], xml(keyVersion[0], keyVersion[1],
						keyVersion.length > 2 ? keyVersion[2] : Greeting.class.getName(), ""));
			}
		}
		return dir;
	}

	/** Adds a plugin with the given plugin.xml to a default plugins dir and lists it. */
	public static void add(File defaults, String key, String version, String pluginXml) throws IOException {
		zip(new File(defaults, key.replace('.', '/') + "/plugin.zip"), pluginXml);
		// The leading newline keeps the entry on its own line even if versions.txt does not end in
		// one; Properties skips the blank lines this leaves.
		Files.write(new File(defaults, "versions.txt").toPath(), ("\n" + key + ".version=" + version + "\n").getBytes("UTF-8"),
				StandardOpenOption.APPEND);
	}

	/** A plugin.xml naming the plugin by its key; requires holds the children of its requires element. */
	public static String xml(String key, String version, String pluginClass, String requires) {
		return "<plugin><name>" + key + "</name><version>" + version + "</version><class>" + pluginClass + "</class>"
				+ "<requires>" + requires + "</requires></plugin>";
	}

	/**
	 * A profile dir whose web configuration listens on the given port (0: any free port).
	 */
	public static File profile(File dir, int port) throws IOException {
		write(new File(dir, "webconfig/webconfig.config"), "port=" + port + "\n");
		return dir;
	}

	/** Writes a test plugin's zip holding its plugin.xml; the plugin class is Greeting. */
	public static File zip(File zipFile, String key, String version) throws IOException {
		return zip(zipFile, xml(key, version, Greeting.class.getName(), ""));
	}

	public static File zip(File zipFile, String pluginXml) throws IOException {
		// The zip may sit in a nested key directory that does not exist yet.
		zipFile.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("plugin.xml"));
		out.write(pluginXml.getBytes("UTF-8"));
		// Closing writes the zip's central directory; without it the archive cannot be read.
		out.close();
		return zipFile;
	}

	/**
	 * Copies recursively. Files.copy throws if a target file already exists, so copy only into
	 * fresh directories.
	 */
	public static void copy(File from, File to) throws IOException {
		to.getParentFile().mkdirs();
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
		// Creates the file or truncates an existing one.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}
}
