package ch.ethz.dcg.spamato.peerato.common.msg;

import ch.ethz.dcg.plugin.PluginInfo;

/**
 * Publishes a plugin: the publish server adds its info to the versions file of the publisher.
 */
public class PublishMessage extends Message {
	private static final long serialVersionUID = 1L;

	private final PluginInfo info;

	public PublishMessage(PluginInfo info) {
		// PeeratoPublishHandler passes a plain PluginInfoImpl here.
		this.info = info;
	}

	public PluginInfo getInfo() {
		return info;
	}
}
