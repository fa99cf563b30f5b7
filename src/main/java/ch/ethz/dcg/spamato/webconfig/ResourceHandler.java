package ch.ethz.dcg.spamato.webconfig;

import java.io.OutputStream;
import java.util.HashMap;

/**
 * Answers the requests below the component path of its plugin (/[plugin key]/[path]) with a
 * resource, e.g. an image. A path it does not know gets no output.
 */
public interface ResourceHandler {
	/**
	 * Writing nothing to out leaves the path to the plugin's next resource handler, or to a 404.
	 */
	public void renderResource(String path, HashMap<String, String> parameters, OutputStream out);
}
