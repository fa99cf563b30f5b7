/*
 * Code source for a plugin's bin directory, built from its file URL with an empty certificate
 * array; it carries the permission set that the handler copies from the descriptor.
 */
package ch.ethz.dcg.plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;

final class PluginCodeSourceImpl extends CodeSource implements PluginSource {
	PermissionCollection permissions;

	public PluginCodeSourceImpl(final File file) throws MalformedURLException {
		super(file.toURI().toURL(), new Certificate[]{});
	}

	public PermissionCollection getPermissions() {
		// Null until setPermissions is called.
		return this.permissions;
	}

	protected void setPermissions(final PermissionCollection permissions) {
		this.permissions = permissions;
	}
}
