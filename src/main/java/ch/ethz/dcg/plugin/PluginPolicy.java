package ch.ethz.dcg.plugin;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;

/**
 * The Java security policy defined in this class grants the code
 * sources of plugins the permissions they provide themselves; all
 * other code sources are granted all permissions.
 * 
 */
public final class PluginPolicy extends Policy
{
  /**
   * A single shared collection is returned to every code source that is not a plugin.
   */
  private Permissions allPermissions;

  public PluginPolicy()
  {
    this.allPermissions = new Permissions();
    this.allPermissions.add(new AllPermission());
  }

  public PermissionCollection getPermissions(CodeSource codesource)
  {
    // Plugin code receives only the permissions its PluginSource supplies; everything else
    // receives AllPermission.
    if (codesource instanceof PluginSource)
      return ((PluginSource)codesource).getPermissions();
    else
      return allPermissions;
  }

  /**
   * The permissions are fixed, so there is nothing to reload.
   */
  public void refresh() { }
}
