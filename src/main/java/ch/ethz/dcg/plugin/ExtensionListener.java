package ch.ethz.dcg.plugin;

/**
 * This interface defines the methods, which are invoked when any extension
 * is being added or removed from its extension point.
 */
public interface ExtensionListener
{
  /**
   * Notifies that a new extension has been added.
   * 
   * @param extension added extension object
   */
  public void onAdd(Extension extension);
  
  /**
   * Notifies that an existing extension has been removed.
   * 
   * @param extension removed extension object
   */
  public void onRemove(Extension extension);
}
