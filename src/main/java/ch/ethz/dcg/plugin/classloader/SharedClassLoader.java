/*
 * Wraps one class loader and lets a class be found through it only if the class is named in the
 * shared class set or sits in a shared package; the key only labels error messages.
 */
package ch.ethz.dcg.plugin.classloader;

import java.security.SecureClassLoader;
import java.util.HashSet;

/**
 * Delegates to another class loader, but only hands out the classes that are
 * listed as shared or belong to a shared package.
 */
public final class SharedClassLoader extends SecureClassLoader {

  private ClassLoader classLoader;
  private HashSet<String> sharedPackages;
  private HashSet<String> sharedClasses;
  private String key;

  public SharedClassLoader(String key, ClassLoader classLoader, HashSet<String> sharedClasses,
      HashSet<String> sharedPackages) {
    this.key = key;
    this.classLoader = classLoader;
    this.sharedClasses = sharedClasses;
    this.sharedPackages = sharedPackages;
  }

  public Class<?> findClass(String className) throws ClassNotFoundException {
    Class<?> clazz;
    try {
      // The class is loaded before the sharing check, so the wrapped loader still loads a class
      // that is then refused here.
      clazz = this.classLoader.loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new ClassNotFoundException("class " + className + " not found by SharedClassLoader of "
          + key, e);
    }
    
    if (isShared(className)) {
      return clazz;
    }
    throw new ClassNotFoundException("class '" + className
        + "' not shared by SharedClassLoader of " + key);
  }
  
  public boolean isShared(String name) {
    if (sharedClasses.contains(name)) {
      return true;
    }
    // Only the exact package matches: for a.b.C the package is a.b, so classes in subpackages of a
    // shared package are not shared.
    String packageName = name.substring(0, name.lastIndexOf('.'));
    return sharedPackages.contains(packageName);
  }
}
