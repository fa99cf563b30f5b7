package ch.ethz.dcg.plugin;

import java.security.PermissionCollection;

/**
 * This interface provides the permissions of the plugin defining class
 * to the security policy.
 */
public interface PluginSource
{
    /**
     * Returns the permissions PluginPolicy grants to this code source.
     */
    public PermissionCollection getPermissions();
}
