package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.util.Dependencies;
import ch.ethz.dcg.plugin.util.SimpleContainer;

import java.io.File;
import java.util.HashMap;

/**
 * A PluginHandler to handle the runtime code
 */
public class RuntimePluginHandler extends AbstractPluginHandler
{
  /** Dependencies */
  private final Dependencies dependencies;
  /** The possible arguments for the constructor */
  private final HashMap<Class<?>, Object> possibleConstructorParams;
  /** The plugin directory */
  private final File pluginsDir;
  /** The profile directory */
  private final File profileDir;
  
  /** The associated container */
  private PluginContainerImpl container;
  /** The factory which created this handler */
  private PluginContainerFactory factory;

  /**
   * Handler for the runtime itself; it has no code source and resolves only its own key as a
   * dependency.
   */
  public RuntimePluginHandler(String key, File binDir, File pluginsDir, File profileDir, HashMap<Class<?>, Object> possibleConstructorParams, PluginContainerFactory factory)
  {
    super(key, binDir);
    this.dependencies = new Dependencies();
    this.pluginsDir = pluginsDir;
    this.profileDir = profileDir;

    this.possibleConstructorParams = possibleConstructorParams;
    this.factory = factory;
  }

  @Override
  protected PluginCodeSourceImpl getCodeSource()
  {
    // we have no code source
    return null;
  }

  @Override
  protected Dependencies getDependencies()
  {
    return dependencies;
  }

  @Override
  protected PluginHandler getHandler(String pluginKey)
  {
    // Every other key gives null, so the runtime cannot depend on other plugins.
    if(pluginKey.equals(getKey())) return this;
    else return null;
  }

  @Override
  protected PluginContainer getContainer()
  {
    throw new RuntimeException("No supported");
  }
  
  protected void handleRuntimeUpdate()
  {
    factory.init();
  }
  
  @Override
  protected HashMap<Class<?>, Object> getPossibleConstructorParameters() {
  	return possibleConstructorParams;
  }

  /**
   * Creates the container only once; later calls return the same instance until unload clears it.
   */
  @Override
  public Object init()
  {
    if(container != null) return container;
    
    container = (PluginContainerImpl) super.init();
    
    // now we are ready to start
    container.installDefaultPlugins();
    container.refresh();
    
    return container;
  }
  
  @Override
  public void unload()
  {
    // Cleared before super.unload so the next init builds a new container.
    container = null;
    super.unload();
  }

  @Override
  protected ClassLoader getParentClassLoader()
  {
    // our parent class loader is the class loader which loaded this class
    return this.getClass().getClassLoader();
  }
  
  @Override
  protected Object createPluginInstance(Class<?> pluginClass, SimpleContainer paramContainer, HashMap<Class<?>, Object> paramMap)
  {
    try
    {
      // Assumes the runtime class has its first constructor taking exactly these six arguments in
      // this order; any mismatch or constructor failure becomes a ContainerException.
      return getPluginClass().getConstructors()[0].newInstance(paramMap.get(Configuration.class), pluginsDir, profileDir, getPossibleConstructorParameters(), dependencies, this);
    }
    catch (Exception e)
    {
      throw new ContainerException("Unable to instantiate the runtime.", getKey(), e);
    }
  }
}
