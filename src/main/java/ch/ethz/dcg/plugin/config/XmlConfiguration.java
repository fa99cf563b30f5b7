package ch.ethz.dcg.plugin.config;

import ch.ethz.dcg.plugin.Configuration;
import ch.ethz.dcg.plugin.ContainerException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Read-only configuration backed by an xml document.
 * 
 * Paths are slash separated element names relative to this element; "*"
 * matches any element, "@name" selects an attribute and "text()" the text of
 * the element. An empty path or "/" selects the element itself.
 */
public final class XmlConfiguration implements Configuration {

  private String name;
  private String value;
  private HashMap<String, String> attributes;
  private XmlConfiguration[] children;

  public XmlConfiguration(MXParser parser) {
    init(parser);
  }

  public XmlConfiguration(File file, String key) throws FileNotFoundException {
    this(new FileReader(file), key, file.getName());
  }

  public XmlConfiguration(InputStream in, String key, String name) {
    this(new InputStreamReader(in), key, name);
  }

  /**
   * The parser must stand on a START_TAG. Child elements are parsed recursively, and on return the
   * parser stands on this element's END_TAG. A malformed or truncated document throws, and the
   * reading constructor turns that into its ContainerException.
   */
  private void init(MXParser parser) {
    try {
      name = parser.getName();
      int nAttr = parser.getAttributeCount();
      // attributes stays null when there are none; find checks for this.
      if (nAttr > 0) {
        attributes = new HashMap<String, String>(2 * nAttr);
      }
      for (int i = 0; i < nAttr; i++) {
        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
      }

      // read the value
      StringBuffer value = new StringBuffer();

      // collect the text and the child elements until the end tag
      boolean ok = true;
      ArrayList<XmlConfiguration> children = new ArrayList<XmlConfiguration>();
      while (ok) {
        switch (parser.next()) {
        case XmlPullParser.START_TAG:
          children.add(new XmlConfiguration(parser));
          break;
        case XmlPullParser.END_TAG:
          ok = false;
          break;
        case XmlPullParser.TEXT:
          value.append(parser.getText());
        }
      }
      // the value is the trimmed text of the element
      this.value = value.toString().trim();
      
      if (children.size() > 0) {
        this.children = new XmlConfiguration[children.size()];
        children.toArray(this.children);
      }
    }
    catch (XmlPullParserException e) {
      throw new IllegalStateException(e);
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
  
  /**
   * 
   * @param reader the reader that is consumed
   */
  public XmlConfiguration(Reader reader, String key, String name) {
    try {

      MXParser parser = new MXParser();
      parser.setInput(reader);
      // Skips the prolog, comments and whitespace up to the root element.
      while (parser.next() != XmlPullParser.START_TAG) {
      }
      init(parser);
    }
    catch (Exception e) {
      throw new ContainerException("Unable to load the configuration '" + name + "'.", key, e);
    } finally {
      try {
        reader.close();
      } catch (IOException ignore) {}
    }
  }

  public String get(String key, String defaultValue) {
    Collection<Object> results = find(key);
    
    if (results.size() > 0) {
      // return the first hit
      Object result = ((ArrayList<Object>) results).get(0);
      // Attribute and text() hits are Strings; element hits yield their element's value.
      return (result instanceof String) ? (String) result : ((XmlConfiguration) result).value;
    }

    // default value
    return defaultValue;
  }

  public Collection<Object> find(String path) {
    ArrayList<Object> results = new ArrayList<Object>();
    find(path, results);
    return results;
  }
  
  private void find(String path, ArrayList<Object> results) {
    // attribute query
    boolean isAttribute = path.length() > 1 && path.charAt(0) == '@';
    if (isAttribute) {
      if (attributes == null) {
        return;
      }
      String value = attributes.get(path.substring(1));
      if (value != null && value.length() > 0) {
        results.add(value);
      }
      return;
    }

    // value query
    if (path.length() == 0 || (path.length() == 1 && path.charAt(0) == '/')) {
      results.add(this);
      return;
    }
    
    // text query
    if ("text()".equals(path)) {
      if (value != null && value.length()  > 0) {
        results.add(value);
      }
      return;
    }
    
    // child tag query
    if (children == null) {
      return;
    }
    
    // Only the first segment is matched here, and the rest of the path recurses into each match.
    // For example "a/b/@c" visits every child a, then its children b, then reads attribute c.
    int pathSepIndex = path.indexOf("/");
    String parentName = pathSepIndex == -1 ? path : path.substring(0, pathSepIndex); 
    String childName = pathSepIndex == -1 ? "" : path.substring(pathSepIndex + 1);
    
    // normal node queries
    boolean all = "*".equals(parentName);
    for (int i = 0; i < children.length; i++) {
      XmlConfiguration child = children[i];
      // Every matching child is searched, so one path can collect several results in document
      // order.
      if (all || parentName.equals(child.name)) {
        child.find(childName, results);
      }
    }
  }

  /**
   * Returns a new LinkedList of the children of the specified Element that
   * have the given name, or of all children if the name is "*".
   * 
   * @param element
   *          the element with the children you fetch.
   * @return a Collection of the children.
   */
  private LinkedList<Node> getChildren(Element element, String name) { 
    LinkedList<Node> list = new LinkedList<Node>(); 
    boolean all = "*".equals(name);
    NodeList childNodes = element.getChildNodes();
    for (int i=0; i < childNodes.getLength(); i++){ 
      Node node =  childNodes.item(i); 
      if (all || name.equals(node.getNodeName())) {
        list.add(node); 
      }
    } 
    return list; 
  }

  public String get(String key) {
    return get(key, null);
  }

  public void setDefault(String key, String value) {
    throw new RuntimeException("not implemented");
  }

  public boolean contains(String key) {
    return find(key).size() > 0;
  }

  public void set(String key, String value) {
    throw new RuntimeException("not implemented");
  }

  public void remove(String key) {
    throw new RuntimeException("not implemented");
  }

  public void save() {
    throw new RuntimeException("not implemented");
  }

  public void setComment(String comment) {
    throw new RuntimeException("not implemented");
  }

  public void clear() {
    throw new RuntimeException("not implemented");
  }

  /*
   * @see ch.ethz.dcg.plugin.Configuration#getName()
   */
  public String getName() {
    return name;
  }
}
