/*
 * Describes one plugin version offered at a download URL. A null key, version or URL reads as "",
 * and equality and hash code use only those three values, so name, description and the trusted
 * flag never distinguish two infos.
 */
package ch.ethz.dcg.plugin;

public class PluginInfoImpl implements PluginInfo {
	private String key;
	private String version;
	private String name;
	private String description;
	private String url;
	private boolean trusted;

	public PluginInfoImpl(String key, String version, String name,
			String description, String downloadUrl) {
		this.key = key;
		this.version = version;
		this.name = name;
		this.description = description;
		this.url = downloadUrl;
	}

	public PluginInfoImpl(String key, String version, String downloadUrl) {
		this(key, version, null, null, downloadUrl);
	}

	public String getKey() {
		return (this.key == null ? "" : this.key);
	}

	public String getVersion() {
		return (this.version == null ? "" : this.version);
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	public String getUrl() {
		return (this.url == null ? "" : this.url);
	}

	public void setTrusted() {
		this.trusted = true;
	}

	public boolean isTrusted() {
		return this.trusted;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares through the getters of any PluginInfo, so an instance of another implementation
		// with the same key, version and URL is equal.
		if (obj instanceof PluginInfo) {
			PluginInfo info = (PluginInfo) obj;
			return getKey().equals(info.getKey())
					&& getVersion().equals(info.getVersion())
					&& getUrl().equals(info.getUrl());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both use the same three null-safe getters.
		return getKey().hashCode() + getVersion().hashCode()
				+ getUrl().hashCode();
	}
}
