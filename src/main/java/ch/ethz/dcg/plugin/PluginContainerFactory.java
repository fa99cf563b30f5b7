/*
 * Starts the plugin system in three steps: it installs a JVM-wide security policy, makes sure the
 * runtime plugin is unpacked under the plugins directory, and then loads that runtime's handler
 * class through a separate class loader and initializes it. Callers use the proxy from
 * getInstance, which forwards every call through getImplementation. installRuntime must run before
 * the class loader is created, because it sets runtimeBin, and init must finish before the proxy
 * is used.
 */
package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.Policy;
import java.util.HashMap;

/**
 * This class is used to create a new container instance and
 * is initialized based on the default profile and configuration.
 * 
 */
public final class PluginContainerFactory
{
  /**
   * Name of the runtime plugin's subdirectory, both in the plugins directory and in the default
   * profile, and the key under which the runtime container is looked up.
   */
  private final static String RUNTIME_PLUGIN_KEY = "runtime";
  
  private final String pluginsDir;
  private final String defaultProfileDir;
  private final PluginContainerProxy containerProxy;
  /**
   * Passed unchanged to the runtime handler's constructor.
   */
  private final HashMap<Class<?>, Object> possibleConstructorParams;

  private PluginContainer container;
  /**
   * Set by installRuntime to pluginsDir/runtime/bin; both the class loader and the handler read
   * from it.
   */
  private File runtimeBin;

  /**
   * Create an instance of PluginContainer using the specified default 
   * plugin profile.
   * 
   * @param pluginsDir directory where the plugins will be installed.
   * 
   * @param defaultProfileDir directory where the plugin profile is available.
   * 
   * @param possibleConstructorParams possible constructor argument types
   */
  public PluginContainerFactory(String pluginsDir, String defaultProfileDir,
  HashMap<Class<?>, Object> possibleConstructorParams)
  {
    this.pluginsDir = pluginsDir;
    this.defaultProfileDir = defaultProfileDir;
    this.containerProxy = new PluginContainerProxy(this);
    this.possibleConstructorParams = possibleConstructorParams;
    
    // The policy is set before the security manager so that permission checks from then on go
    // through PluginPolicy; both settings apply to the whole JVM, not to one factory.
    Policy.setPolicy(new PluginPolicy());
    System.setSecurityManager(new SecurityManager());

    init();
  }

  private void installRuntime()
  {
    File runtimeDir = new File(
        this.pluginsDir + File.separator + RUNTIME_PLUGIN_KEY);

    this.runtimeBin = new File(runtimeDir, PluginContainer.PLUGIN_DEFINITION_DIR_NAME);
    File runtimeZip = new File(runtimeDir, PluginContainer.NEW_PLUGIN_DEFINITION_FILE_NAME);

    // When defaultProfileDir is null, string concatenation makes this path begin with the text
    // "null"; File.lastModified returns 0 for a missing file, so a missing default zip does not
    // trigger the update branch below.
    File defaultRuntime = new File(this.defaultProfileDir +
        File.separator + RUNTIME_PLUGIN_KEY +
        File.separator + PluginContainer.NEW_PLUGIN_DEFINITION_FILE_NAME);

    try
    {
      // is installed ?
      if (!(new File(runtimeBin, PluginContainer.PLUGIN_DESCRIPTOR_FILE_NAME)).exists() &&
        !runtimeZip.exists())
      {
        // A first install needs the default profile; the ContainerException carries a null key, so
        // its message has no plugin prefix.
        if (this.defaultProfileDir == null)
          throw new ContainerException("Runtime plugin not found. " +
            "Setup a default profile or install the plugin.", null);

        System.err.println("Installing Runtime from default profile");

        // install the default runtime
        this.runtimeBin.mkdirs();

        FileUtils.extract(new FileInputStream(defaultRuntime), this.runtimeBin);
      }
      // is uptodate ?
      else if (defaultRuntime.lastModified() >
                 this.runtimeBin.lastModified())
      {
        // Reached when the runtime is installed but the default zip is newer than the bin
        // directory, for example a zip stamped 200 against a bin directory stamped 100; this test
        // comes before the downloaded-zip test, so a newer default wins.
        System.err.println("Updating Runtime from default profile");

        System.gc(); System.gc(); // release resources

        // The old bin directory is deleted and then recreated so that no files from the previous
        // runtime remain beside the extracted ones.
        FileUtils.delete(this.runtimeBin);

        this.runtimeBin.mkdirs();

        FileUtils.extract(new FileInputStream(defaultRuntime), this.runtimeBin);
      }
      // downloaded ?
      else if (runtimeZip.exists())
      {
        System.err.println("Updating Runtime from existing zip");

        System.gc(); System.gc(); // release resources

        FileUtils.delete(this.runtimeBin);

        FileUtils.extract(new FileInputStream(runtimeZip), this.runtimeBin);

        // The downloaded zip is removed after extraction so that it is not applied again at the
        // next start.
        runtimeZip.delete();
      }
    }
    catch(FileNotFoundException e)
    {
      // Thrown by FileInputStream when the zip to extract does not exist.
      throw new ContainerException("Runtime plugin not found " +
        "in the default profile.", null, e);
    }
    catch(IOException e)
    {
      throw new ContainerException("Unable to extract the runtime.", null, e);
    }
  }

  /**
   * Can be called again; it repeats the install checks and replaces the container, and the proxy
   * picks up the new container because it resolves the implementation on every call.
   */
  public void init()
  {
    try
    {
      installRuntime();

      RuntimeClassLoader classLoader = new RuntimeClassLoader(getClass().getClassLoader(), this.runtimeBin);
      // Loading through RuntimeClassLoader takes the handler and its dependencies from runtimeBin
      // wherever the parent loader does not already supply them.
      Class<?> handlerClass = classLoader.loadClass("ch.ethz.dcg.plugin.RuntimePluginHandler");

      // The runtime handler must declare a public constructor with exactly these six parameter
      // types, in this order.
      Constructor<?> constructor = handlerClass.getConstructor(
        new Class[]{String.class, File.class, File.class, File.class, HashMap.class, PluginContainerFactory.class});

      PluginHandler handler = (PluginHandler)constructor.newInstance(
        new Object[]{RUNTIME_PLUGIN_KEY, this.runtimeBin, new File(this.pluginsDir),
         (this.defaultProfileDir == null) ? null : new File(this.defaultProfileDir),
         this.possibleConstructorParams, this});

      // load must come before init; the object that init returns becomes the container that
      // getImplementation queries.
      handler.load();
      this.container = (PluginContainer)handler.init();
    }
    catch(Throwable e)
    {
      // Any failure, including a ContainerException from installRuntime, is printed and wrapped,
      // so the factory constructor itself fails with a RuntimeException.
      e.printStackTrace();
      throw new RuntimeException("Unable to initialize the runtime plugin.", e);
    }
  }

  /**
   * Returns the instance of PluginContainer.
   * 
   * @return PluginContainer instance
   */
  public PluginContainer getInstance()
  {
    return this.containerProxy;
  }
  
  /**
   * Returns the container implementation provided by the runtime plugin.
   * 
   * @return runtime PluginContainer implementation
   */
  public PluginContainer getImplementation()
  {
    // Looks up the runtime key in the container produced by init and casts the result; a null
    // result is passed through to the caller.
    return (PluginContainer)this.container.get(RUNTIME_PLUGIN_KEY);
  }
}
