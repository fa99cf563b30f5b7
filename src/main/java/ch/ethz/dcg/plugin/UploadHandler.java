package ch.ethz.dcg.plugin;

import java.io.File;

/**
 * The UploadHandler interface is for a class which
 * implements a protocol to upload a plugin to a repository
 */
public interface UploadHandler
{
  /**
   * Upload the plugin to the repository
   * @param info the plugin descriptor
   * @param file the plugin file
   * @param serverUrl the server url
   */
  public void uploadPlugin(PluginInfo info, File file, String serverUrl);
}
