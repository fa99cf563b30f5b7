/*
 * Stands in for the runtime container. Each method fetches the current implementation from the
 * factory and passes its arguments and result through unchanged. Because nothing is cached, a
 * container replaced by a later call to the factory's init is used from the next call on.
 */
package ch.ethz.dcg.plugin;

import java.util.Collection;

final class PluginContainerProxy implements PluginContainer
{
  /**
   * The only state; the factory owns the container, and this proxy never keeps a reference to it.
   */
  private PluginContainerFactory factory;

  /**
   * Created by the factory inside its own constructor before init has run, so the implementation
   * must not be requested here.
   */
  protected PluginContainerProxy(PluginContainerFactory factory)
  {
    this.factory = factory;
  }
  
  public Collection<Object> find(Object query)
  {
    // Each forwarded call goes through getImplementation, which asks the runtime container for its
    // runtime entry, so every call includes that lookup.
    return factory.getImplementation().find(query);
  }

  public Object findFirst(Object query)
  {
    return factory.getImplementation().findFirst(query);
  }

  public Object get(String id)
  {
    return factory.getImplementation().get(id);
  }
  
  public PluginInfos findPlugins()
  {
    return factory.getImplementation().findPlugins();    
  }

  public void refresh()
  {
    factory.getImplementation().refresh();
  }

  public boolean isReady()
  {
    return factory.getImplementation().isReady();
  }

  public void installPlugin(PluginInfo info, boolean refresh)
  {
    factory.getImplementation().installPlugin(info, refresh);
  }

  public void uploadPlugin(PluginInfo pluginInfo, String zipFileName, String downloadServer)
  {
    factory.getImplementation().uploadPlugin(pluginInfo, zipFileName, downloadServer);
  }
  
  public void publishPlugin(PluginInfo pluginInfo, String publishServer)
  {
    factory.getImplementation().publishPlugin(pluginInfo, publishServer);
  }
  
  public void deletePlugin(String id)
  {
    factory.getImplementation().deletePlugin(id);
  }

  public Collection<String> getUpdateServers()
  {
    return factory.getImplementation().getUpdateServers();
  }
  
  public Collection<String> getInstallServers()
  {
    return factory.getImplementation().getInstallServers();
  }
  
  public Collection<String> getPublishServers()
  {
    return factory.getImplementation().getPublishServers();
  }
  
  public Collection<String> getDownloadServers()
  {
    return factory.getImplementation().getDownloadServers();
  }

  public Collection<String> getTrustedServers()
  {
    return factory.getImplementation().getTrustedServers();
  }
  
  public void setUpdateServers(Collection<String> servers)
  {
    factory.getImplementation().setUpdateServers(servers);
  }
  
  public void setInstallServers(Collection<String> servers)
  {
    factory.getImplementation().setInstallServers(servers);
  }
  
  public void setPublishServers(Collection<String> servers)
  {
    factory.getImplementation().setPublishServers(servers);
  }
  
  public void setDownloadServers(Collection<String> servers)
  {
    factory.getImplementation().setDownloadServers(servers);
  }
  
  public void setTrustedServers(Collection<String> servers)
  {
    factory.getImplementation().setTrustedServers(servers);
  }

  public void dispose()
  {
    // Unlike the other methods, dispose accepts a null implementation and then does nothing; the
    // other methods dereference it directly and would throw NullPointerException.
    PluginContainer container = factory.getImplementation();
    if (container != null)
      container.dispose();
  }

  public PluginHandler getHandler(String key)
  {
    return factory.getImplementation().getHandler(key);
  }

  public Collection<PluginHandler> getHandlers()
  {
    return factory.getImplementation().getHandlers();
  }

  public Collection<String> getDependentPlugins(String key, boolean recursive)
  {
    return factory.getImplementation().getDependentPlugins(key, recursive);
  }
}
