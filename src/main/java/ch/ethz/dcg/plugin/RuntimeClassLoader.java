/*
 * Loads the runtime plugin's classes from its bin directory, first from loose class files under
 * classes and then from classes/plugin.jar. The factory uses it to load the runtime handler. The
 * standard loadClass asks the parent loader first and calls findClass only for names the parent
 * cannot supply.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

class RuntimeClassLoader extends SecureClassLoader
{
  private File classesDir;
  /**
   * Opened once in the constructor and kept open for the loader's lifetime; it is null when
   * plugin.jar is absent, which limits lookups to loose files.
   */
  private JarFile runtimeJarFile;

  /**
   * @param parent parent of this ClassLoader
   * @param runtimeBin directory of the runtime plugin, whose classes
   * the ClassLoader will load.
   */
  public RuntimeClassLoader(ClassLoader parent, File runtimeBin)
    throws IOException
  {
    super(parent);
    this.classesDir = new File(runtimeBin, "classes");

    File jarFile = new File(this.classesDir, "plugin.jar");
    this.runtimeJarFile = jarFile.exists() ? new JarFile(jarFile) : null;
  }

  public synchronized Class<?> findClass(String name)
    throws ClassNotFoundException
  {
    // For example, ch.ethz.dcg.plugin.RuntimePluginHandler becomes
    // ch/ethz/dcg/plugin/RuntimePluginHandler.class, which serves both as a file path and as a jar
    // entry name.
    String classFileName = name.replace('.', '/') + ".class";

    try
    {
      File file = new File(this.classesDir.getAbsolutePath() +
                 File.separatorChar + classFileName);

      // A loose class file takes precedence over a jar entry with the same name.
      if (file.exists())
      {
        byte[] classData = FileUtils.readBytesFromStream(new FileInputStream(file));
        return defineClass(name, classData, 0, classData.length);
      }
      else if (this.runtimeJarFile != null)
      {
        ZipEntry entry = this.runtimeJarFile.getEntry(classFileName);
        if (entry != null)
        {
          // read package name from entry name and define the package
          String entryName = entry.getName();
          // A class of the default package (an entry without "/") has no package to define.
          if (entryName.lastIndexOf("/") >= 0)
          {
            // An entry a/b/C.class yields the package a.b, which is defined once with placeholder
            // metadata and no sealing.
            String pathName = entryName.substring(0, entryName.lastIndexOf("/"));
            String packageName = pathName.replace('/', '.');
            if (getPackage(packageName) == null)
              definePackage(packageName, packageName, "1", "", packageName, "1", "", null);
          }

          byte[] classData = FileUtils.readBytesFromStream(this.runtimeJarFile.getInputStream(entry));
          return defineClass(name, classData, 0, classData.length);
        }
      }

    }
    catch(IOException ioe)
    {
      throw new ClassNotFoundException("unable to load the class '" + name +
        "' by RuntimeClassLoader.", ioe);
    }

    // Reached when neither the classes directory nor the jar contains the class.
    throw new ClassNotFoundException("unable to load the class '" + name +
      "' by RuntimeClassLoader.");
  }

  public URL findResource(String name)
  {
    // Resources are not served from the runtime directory, so getResource finds only what the
    // parent loader provides.
    return null;
  }

  public Enumeration<URL> findResources(String name)
  {
    return Collections.emptyEnumeration();
  }
}
