package ch.ethz.dcg.plugin.config;

import ch.ethz.dcg.plugin.ContainerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Basic Properties based configuration that is mapped to a file.
 */
public final class PropertiesConfiguration extends MemoryConfiguration {

  private File configFile;

  public PropertiesConfiguration(File configFile) throws ContainerException {
    super();
    this.configFile = configFile;

    // load the property file only if the file exists; do not create a new file.
    if (configFile.exists()) {
      FileInputStream in = null;
      try {
        in = new FileInputStream(this.configFile);
        properties.load(in);
      }
      catch (IOException e) {
        throw new ContainerException("Unable to load the configuration '" + configFile.getName()
            + "'", null, e);
      }
      finally {
        try{
          if (in != null) {
            in.close();
          }
        } catch (IOException ignore) {}
      }
    }
  }

  public void save() {
    synchronized (this) {

      // only save if we have updates. if no updates are there, avoid the
      // write to disk
      if (!hasUpdate) {
        return;
      }

      try {
        // On a store failure hasUpdate stays true, so a later save retries.
        FileOutputStream out = new FileOutputStream(this.configFile);
        try {
          properties.store(out, this.comment);
        }
        finally {
          out.close();
        }
        hasUpdate = false;
      }
      catch (IOException e) {
        throw new ContainerException("Unable to save the configuration to '"
            + configFile.getAbsolutePath() + "'", null, e);
      }
    }
  }
}
