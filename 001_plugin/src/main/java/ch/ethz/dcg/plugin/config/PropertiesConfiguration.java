package ch.ethz.dcg.plugin.config;

import ch.ethz.dcg.plugin.ContainerException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Configuration backed by a properties file that is read once at construction and written back by
 * save().
 */
public final class PropertiesConfiguration extends MemoryConfiguration 	{
	
	private File configFile;
		
	public PropertiesConfiguration(File configFile) throws ContainerException {
		super();
		this.configFile = configFile;
		// A missing file is not an error; the configuration then starts out empty and the file is
		// created on the first save that has an update.
		if (configFile.exists()) {    			
			FileInputStream in = null;
			try {	
				in = new FileInputStream(this.configFile);
				properties.load(in);
			} catch (IOException e) {
				throw new ContainerException("Unable to load the configuration '" + configFile.getName() + "'", null, e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {}
			}             				
		}
	}
	

	@Override
	public void save() {
		// Only the read lock is held while writing the file and clearing hasUpdate, so set() and
		// remove() still wait, but two save() calls can run at once.
		lock.readLock().lock();
		try {
			// Nothing is written unless a set, remove or clear happened since the last save.
			if (this.hasUpdate) {
				try {
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(configFile));    			
					properties.store(out, comment);
					out.close();
					this.hasUpdate = false;
				} catch (IOException e) {
					throw new ContainerException("Unable to save the configuration to '" + configFile.getAbsolutePath() + "'", null, e);
				}
			}   	
		}finally {
			lock.readLock().unlock();
		}
	}

}
