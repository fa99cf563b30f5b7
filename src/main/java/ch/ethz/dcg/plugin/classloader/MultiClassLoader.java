/*
 * Finds a class by asking each SharedClassLoader in the array in turn and returns the first class
 * that one of them both shares and loads; setClassLoaders has to run first, since findClass reads
 * the array.
 */
package ch.ethz.dcg.plugin.classloader;

import java.security.SecureClassLoader;

public final class MultiClassLoader extends SecureClassLoader {

  private SharedClassLoader[] classLoaders;
  
  public MultiClassLoader(ClassLoader parentClassLoader) {
    super(parentClassLoader);
  }
  
  public void setClassLoaders(SharedClassLoader[] classLoaders) {
    this.classLoaders = classLoaders;
  }

  public Class<?> findClass(String name) throws ClassNotFoundException {
    for (int i = 0; i < classLoaders.length; i++) {
      try {
        SharedClassLoader cl = classLoaders[i];
        if (cl == null || !cl.isShared(name)) {
          continue;
        }
        
        // An exception from one loader is dropped and the next loader is tried.
        return this.classLoaders[i].loadClass(name);
      } catch (Exception e) {
      }
    }
    throw new ClassNotFoundException("class '" + name + "' not found.");
  }
}
