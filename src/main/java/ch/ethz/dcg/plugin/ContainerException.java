package ch.ethz.dcg.plugin;

/**
 * The exceptions, which are thrown due to some failure performed by
 * the plugin Container Module will be wrapped in this exception and
 * re-thrown the exception to the caller in application.
 * 
 */
public class ContainerException extends RuntimeException
{
  /**
   * A null key means the error is not tied to a plugin, and the message then gets no prefix.
   */
  private String key;
  
  /**
   * Constructor for this exception.
   * 
   * @param message exception message
   * @param key plugin key
   */
  public ContainerException(String message, String key)
  {
    super(message);
    this.key = key;
  }
  
  /**
   * Constructor for this exception.
   * 
   * @param message exception message
   * @param key plugin key
   * @param exception Throwable object
   */
  public ContainerException(String message, String key, Throwable exception)
  {
    super(message, exception);
    this.key = key;
  }
  
  /**
   * Gets the key value.
   * 
   * @return key value
   */
  public String getKey()
  {
      return this.key;
  }
  
  /**
   * Returns the message for this exception. If the plugin key is set,
   * then it is added as a prefix to the message before returning it.
   * 
   * @return exception message
   */
  public String getMessage()
  {
    // For example, key "runtime" with message "x" gives "Plugin 'runtime': x".
    return (key == null) ? super.getMessage() :
      "Plugin '" + key + "': " + super.getMessage();
  }
}
