package ch.ethz.dcg.spamato.base.common.util.xml;

/**
 * The element names under which the classes of a kind of message travel as XML. A subclass lists
 * them in initTags; a stream reads only the classes listed, besides XStream's own safe types
 * (strings, numbers, collections, maps).
 */
public abstract class XMLTagAliaser {
	protected XMLTagAlias[] tags;

	public static class XMLTagAlias {
		private final String tag;
		private final Class<?> type;

		public XMLTagAlias(XMLTagAliaser owner, String tag, Class<?> type) {
			this.tag = tag;
			this.type = type;
		}
	}

	protected abstract void initTags();

	/**
	 * Must be called before the stream's first read, since the aliases are fixed when reading
	 * starts.
	 */
	public static void setXMLAliases(XMLTagAliaser aliaser, XMLObjectInputStream stream) {
		setXMLAliases(aliaser, stream.getXStream());
	}

	public static void setXMLAliases(XMLTagAliaser aliaser, XMLObjectOutputStream stream) {
		setXMLAliases(aliaser, stream.getXStream());
	}

	private static void setXMLAliases(XMLTagAliaser aliaser, com.thoughtworks.xstream.XStream xstream) {
		// initTags runs on every call, so tags is filled afresh for each stream.
		aliaser.initTags();
		for (XMLTagAlias alias : aliaser.tags) {
			xstream.alias(alias.tag, alias.type);
			// Each aliased type is also allowed, so reading accepts it under XStream's type
			// restrictions.
			xstream.allowTypes(new Class[] {alias.type});
		}
	}
}
