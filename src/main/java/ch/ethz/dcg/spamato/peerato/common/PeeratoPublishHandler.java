/*
 * Sends a plugin's key, version, name, description and URL to a publish server in one request, and
 * reports any failure as a ContainerException for that plugin.
 */
package ch.ethz.dcg.spamato.peerato.common;

import ch.ethz.dcg.plugin.ContainerException;
import ch.ethz.dcg.plugin.PluginInfo;
import ch.ethz.dcg.plugin.PluginInfoImpl;
import ch.ethz.dcg.plugin.PublishHandler;
import ch.ethz.dcg.spamato.peerato.common.msg.MessageFactory;

import java.io.IOException;
import java.net.URI;

/**
 * Publishes a plugin at a peerato publish server (peerato://host:port) by sending it a
 * PublishMessage with the plugin's info.
 */
public class PeeratoPublishHandler implements PublishHandler {
	public void publishPlugin(String serverUrl, PluginInfo info) {
		try {
			URI server = URI.create(serverUrl);
			// Builds a new PluginInfoImpl holding only these five fields, so the message carries
			// that class whichever implementation was passed in.
			PluginInfo plain = new PluginInfoImpl(info.getKey(), info.getVersion(), info.getName(), info.getDescription(), info.getUrl());
			// The answer is ignored. A URL without a port gives -1 and one without a host gives
			// null, and both make the socket address throw IllegalArgumentException.
			Connection.request(server.getHost(), server.getPort(), MessageFactory.createPublishMessage(plain));
		} catch (IOException | IllegalArgumentException e) {
			throw new ContainerException("Unable to publish the plugin at '" + serverUrl + "'.", info.getKey(), e);
		}
	}
}
