package ch.ethz.dcg.plugin;

import ch.ethz.dcg.plugin.config.XmlConfiguration;

import java.io.File;
import java.io.FilePermission;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Parses the opened plugin descriptor, containing details of a plugin.
 * 
 * <pre>
 * Example implementation of a plugin descriptor:
 * </pre>
 * 
 * <pre>
 * {@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <plugin>
 *   <name>Plugin name</name>
 *   <description>short description</description>
 *   <info-url>http://plugins.example/folder</info-url>
 *   <update-url>http://plugins.example/update</update-url>
 *   <class>your.plugin.PluginClassToLoad</class>
 *   <version>1.8.3</version>
 *
 *   <requires>
 *     <!-- require other plugins -->
 *     <plugin key="ch.ethz.dcg.somePlugin">
 *       <!-- an extension to the extension point "SomeId" of ch.ethz.dcg.somePlugin; its
 *            attributes and children are read through Extension.get("@class") and so on -->
 *       <extension point="SomeId" class="your.plugin.TheExtensionClass"/>
 *     </plugin>
 *     <permission type="all"/>
 *     <permission type="socket" host="plugins.example:8000" actions="connect,resolve"/>
 *     <permission type="file" path="/home/user/" actions="read"/>
 *   </requires>
 *
 *   <share>
 *     <!-- Classes and packages which should be shared -->
 *     <class name="ch.ethz.dcg.somePlugin.AnInterface"/>
 *     <package name="ch.ethz.dcg.somePlugin.internal"/>
 *
 *     <!-- If we have extension points, ... (index: the attribute findExtension looks up) -->
 *     <extension-point id="TheId" index="@id"/>
 *   </share>
 *
 *   <!-- an extension to an extension point of this plugin itself -->
 *   <extension point="TheId" id="first" class="your.plugin.AnotherExtensionClass"/>
 * </plugin>
 * }
 * </pre>
 */
public final class XmlPluginDescriptor implements PluginDescriptor
{
  private Configuration definition;
  private String name;
  private String key;
  private String className;
  
  private String infoUrl = "";
  private String updateUrl = "";
  
  private Permissions requiredPermissions = new Permissions();
  private String version = "";
  private String description = "";

  private HashSet<String> sharedClasses = new HashSet<String>();
  private HashSet<String> sharedPackages = new HashSet<String>();

  private Hashtable<String, ExtensionPoint> extensionPoints = new Hashtable<String, ExtensionPoint>();
  private ArrayList<Extension> extensions = new ArrayList<Extension>();
  
  protected Hashtable<String, Boolean> requiredPlugins = new Hashtable<String, Boolean>();
  /** The plugin context */
  private final PluginContext context;
  
  /**
   * The descriptor stays empty until init reads plugin.xml.
   */
  protected XmlPluginDescriptor(String key, PluginContext context) {
  	this.key = key;
  	this.context = context;
  }
  
	/**
	 * Inits the plugin descriptor with a plugin.xml file in {@code binDir}.
	 * @param binDir the directory containing the plugin.xml
	 */
  protected void init(File binDir)
  {
    File pluginXML = new File(binDir, PluginContainer.PLUGIN_DESCRIPTOR_FILE_NAME);
    try
    {
    	// The reader is not closed here.
    	FileReader reader = new FileReader(pluginXML);
      this.definition = new XmlConfiguration(reader, key, PluginContainer.PLUGIN_DESCRIPTOR_FILE_NAME);

      parse();
    }
    catch(IOException ioe)
    {
    	throw new ContainerException("plugin.xml not found", key);
    }
  }

  /**
   * Attributes of the plugin element are read first; requires, share and extensions are then
   * parsed in that order.
   */
  private void parse() {
    // get the name
    name = definition.get("name");
    description = definition.get("description");
    className = definition.get("class");
    
    infoUrl = definition.get("info-url");
    updateUrl = definition.get("update-url");
    version = definition.get("version");
    
    // parse requires and plugins
    parseRequires();

    // parse shared classes and
    // extension points
    parseSharedObjects();
    
    // parse extensions to other extension points
    Iterator<?> extensions = definition.find("extension").iterator();
    while(extensions.hasNext()) {
    	Configuration extensionConfig = (Configuration) extensions.next();
    	this.extensions.add(new ExtensionImpl(extensionConfig, key, key, context));
    }
    
  }

  /**
   * Each child of requires is either a plugin, recorded with its optional flag, or a permission,
   * turned into a java.security permission. Any other element name is ignored.
   */
  private void parseRequires() {
    // parse requirements
    Iterator<?> iterator = definition.find("requires/*").iterator();
    
    while(iterator.hasNext()) {
      Configuration requiredElement = (Configuration)iterator.next();

      // if we require another plugin
      if(requiredElement.getName().equals("plugin")) {
      	String key = requiredElement.get("@key");
      	// Only the exact value "true" makes a dependency optional; a missing or other value means
      	// required.
      	boolean optional = "true".equals(requiredElement.get("@optional"));
        // If a plugin key appears twice, the later entry's optional flag replaces the earlier one.
        requiredPlugins.put(key, optional);
        
        Iterator<?> extensionConfigIterator = requiredElement.find("extension").iterator();
        while(extensionConfigIterator.hasNext()) {
        	Configuration extensionConfig = (Configuration) extensionConfigIterator.next();
        	// The extension belongs to this plugin and targets the extension point of the required
        	// plugin.
        	extensions.add(new ExtensionImpl(extensionConfig, this.key, key, context));
        }
      }
      
      // handle permissions
      else if(requiredElement.getName().equals("permission")) {
      	
      	String type = requiredElement.get("@type");
      	if("all".equals(type)) {
      		requiredPermissions.add(new AllPermission());
      	}
      	
      	else if("file".equals(type)) {
      		requiredPermissions.add(new FilePermission(
      				requiredElement.get("@path"), 
      				requiredElement.get("@actions")));
      	}
      	
      	else if("socket".equals(type)) {
      		requiredPermissions.add(new SocketPermission(
      				requiredElement.get("@host"), 
      				requiredElement.get("@actions")));
      		
      	}
      	
      	else throw new SecurityException("Unkonwn permission '" + type + "'");
      }
    }
  }

  /**
   * Each child of share must be package, class or extension-point; any other name throws a
   * ContainerException.
   */
  private void parseSharedObjects() {
    Iterator<?> iterator = definition.find("share/*").iterator();
    
    while(iterator.hasNext()) {
      Configuration share = (Configuration) iterator.next();
      if("package".equals(share.getName())) {
        sharedPackages.add(share.get("@name"));
      }
      
      else if("class".equals(share.getName())) {
        sharedClasses.add(share.get("@name"));
      }
      
      else if("extension-point".equals(share.getName())) {
      	String id = share.get("@id");
      	// If an id is declared twice, the later extension point replaces the earlier one.
      	extensionPoints.put(id, new ExtensionPointImpl(id, share.get("@index", null)));
      }
      
      else {
        throw new ContainerException("Unknown share '" + share.getName() + "'", null);
      }
    }
  }
  
  public String getUpdateUrl() {
    return updateUrl;
  }
  
  public String getInfoUrl() {
    return infoUrl;
  }
  
  public String getKey() {
  	return key;
  }

  public String getName() {
  	return name;
  }
  
  public String getVersion() {
  	return version;
  }

  public String getDescription() {
  	return description;
  }

  /**
   * The getters return the internal mutable collections, so callers share and can change this
   * descriptor's state.
   */
  public Permissions getRequiredPermissions() {
  	return requiredPermissions;
  }

  public HashSet<String> getSharedClasses() {
  	return sharedClasses;
  }

  public HashSet<String> getSharedPackages() {
  	return sharedPackages;
  }

	public ExtensionPoint getExtensionPoint(String id) {
		return extensionPoints.get(id);
	}

	public Collection<Extension> getExtensions() {
		return extensions;
	}

	public String getClassName() {
		return className;
	}
	
	/**
	 * Gets all required plugins
	 */
	public Hashtable<String, Boolean> getRequiredPlugins() {
		return requiredPlugins;
	}
	
	public Hashtable<String, ExtensionPoint> getExtensionPoints() {
		return extensionPoints;
	}
}
