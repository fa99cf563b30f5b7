package ch.ethz.dcg.plugin.classloader;

import ch.ethz.dcg.plugin.util.ByteArrayStreamHandler;
import ch.ethz.dcg.plugin.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Simple Class loader that loads classes from a directory and delegates all
 * classes it doesn't know to the parent class loader.
 */
public class FileClassLoader extends SecureClassLoader {

  private CodeSource codeSource;
  private File binDir;
  private File classesDir;
  private JarFile pluginJarFile;
  private JarFile[] jarFiles;
  private File etcDir;

  /**
   * Class loader that loads classes from the bin/classes and bin/lib sub
   * directories of the specified bin dir.
   * 
   * @param parent
   *          the parent class loader
   * @param binDir
   *          the bin directory
   * @param codeSource
   *          the code source of the defined classes
   * @throws IOException
   *           if one of the jar files can't be opened
   */
  public FileClassLoader(ClassLoader parent, File binDir, CodeSource codeSource) throws IOException {
    super(parent);
    this.binDir = binDir;
    this.codeSource = codeSource;

    this.classesDir = new File(binDir, "classes");
    if (classesDir.exists()) {
      File pluginJar = new File(classesDir, "plugin.jar");
      this.pluginJarFile = pluginJar.exists() ? new JarFile(pluginJar) : null;
    } else {
      // A null classesDir tells getStream to skip both the plugin jar and the plain class files.
      classesDir = null;
      this.pluginJarFile = null;
    }

    // listFiles returns null when lib is missing or unreadable; jarFiles then stays null and the
    // lib step of getStream is skipped.
    File[] files = new File(binDir, "lib").listFiles(new JarFilter());
    if (files != null) {
      this.jarFiles = new JarFile[files.length];
      for (int i = 0; i < files.length; i++) {
        this.jarFiles[i] = new JarFile(files[i]);
      }
    }

    // Like classesDir, a missing etc directory is kept as null so getResourceAsStream can skip it.
    etcDir = new File(binDir, "etc");
    if (!etcDir.exists()) {
      etcDir = null;
    }
  }

  /**
   * Release all open files and all allocated resources.
   */
  public void dispose() {
    try {
      if (pluginJarFile != null) {
        pluginJarFile.close();
      }
    } catch (IOException ioe) {
    }

    // Each jar is closed on its own so that one failure does not leave the remaining jars open.
    if (jarFiles != null) {
      for (int i = 0; i < jarFiles.length; i++) {
        try {
          jarFiles[i].close();
        } catch (Exception e) {
        }
      }
    }
  }

  public synchronized Class<?> findClass(String className) throws ClassNotFoundException {
    try {
      // A class name maps to its file path, e.g. "a.b.C" becomes "a/b/C.class".
      String classFileName = className.replace('.', '/') + ".class";

      InputStream in = getStream(classFileName);
      if (in != null) {
        // valid class found.
        byte[] classData = FileUtils.readBytesFromStream(in);
        // A class of the default package (a name without a dot) has no package to define.
        if (className.lastIndexOf(".") >= 0) {
          String packageName = className.substring(0, className.lastIndexOf("."));
          // The package is defined only once per loader; defining it again would throw.
          if (getPackage(packageName) == null) {
            definePackage(packageName, packageName, "1", "", packageName, "1", "", null);
          }
        }
        return defineClass(className, classData, 0, classData.length, codeSource);
      }
    } catch (Exception e) {
      // Read and define errors are wrapped with the cause so the caller sees why loading failed.
      throw new ClassNotFoundException("class '" + className + "' not found by FileClassLoader.", e);
    }

    throw new ClassNotFoundException("class '" + className + "' not found by FileClassLoader.");
  }

  public URL findResource(String fileName) {
    try {
      byte[] content = getResourceData(fileName);
      // The content is read fully up front and served from memory through the stream handler, so
      // the URL points at no real file. A missing resource has no content and no URL.
      if (content == null) {
        return null;
      }
      return new URL("container", "127.0.0.1", 0, fileName, new ByteArrayStreamHandler(content));
    } catch (IOException ioe) {
      return null;
    }
  }

  public Enumeration<URL> findResources(String name) {
    return Collections.emptyEnumeration();
  }

  /**
   * Search order is classes/plugin.jar, then plain files under classes, then each lib jar in
   * listFiles order; the first hit wins.
   */
  protected InputStream getStream(String fileName) {
    InputStream in;

    // check the binDir/classes/plugin.jar file first.
    if (pluginJarFile != null) {
      in = getStreamFromJarFile(fileName, pluginJarFile);
      if (in != null) {
        return in;
      }
    }

    // check the plain files in the binDir/classes directory
    if (classesDir != null) {
      File file = new File(classesDir, fileName);
      if (file.exists()) {
        try {
          return new FileInputStream(file);
        } catch (IOException ioe) {
          return null;
        }
      }
    }

    // check the binDir/lib directory (binDir/lib/*.jar) next.
    if (jarFiles != null) {

      // just walk through all jar files and check if we find
      // something.
      for (int i = 0; i < jarFiles.length; i++) {
        JarFile file = jarFiles[i];
        in = getStreamFromJarFile(fileName, file);
        if (in != null) {
          return in;
        }
      }
    }

    return null;
  }

  protected InputStream getStreamFromJarFile(String fileName, JarFile jarFile) {
    ZipEntry entry = jarFile.getEntry(fileName);
    if (entry != null) {
      try {
        return jarFile.getInputStream(entry);
      } catch (IOException ioe) {
        return null;
      }
    } else {
      return null;
    }
  }

  public byte[] getResourceData(String fileName) {
    InputStream in = getResourceAsStream(fileName);

    if (in != null) {
      try {
        return FileUtils.readBytesFromStream(in);
      }
      catch (IOException ioe) {
        return null;
      }
    }
    return null;
  }

  public InputStream getResourceAsStream(String fileName) {
    InputStream in = null;

    // absolute paths are searched in the binDir
    if (fileName.startsWith("/")) {
      fileName = fileName.substring(1);

      File file = new File(binDir, fileName);
      if (file.exists()) {
        try {
          return new FileInputStream(file);
        } catch (IOException ioe) {
          // ignore
          return null;
        }
      }
    }

    // try to find it in the package
    in = getStream(fileName);
    if (in != null) {
      return in;
    }

    // last but not least try to find it in the etc directory.
    try {
      // etc is the last place searched, so files in the classpath locations take precedence over
      // it.
      if (etcDir == null) {
        return null;
      } else {
        File file = new File(etcDir, fileName);
        if (file.exists()) {
          return new FileInputStream(file);
        }
      }
    } catch (IOException ioe) {
      // ignore
    }

    return null;
  }

  /**
   * Simple FileFilter that looks for jar files.
   */
  class JarFilter implements FileFilter {

    public JarFilter() {
    }

    public boolean accept(File file) {
      // Only regular files ending in ".jar" are accepted; directories with that suffix are
      // skipped.
      return (file.isFile() && file.getName().endsWith(".jar"));
    }
  }
}
