package ch.ethz.dcg.spamato.stats.common.xml;

import ch.ethz.dcg.spamato.base.common.util.xml.XMLObjectInputStream;
import ch.ethz.dcg.spamato.base.common.util.xml.XMLTagAliaser;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The StatXMLObjectInputStream class is a special
 * XMLObjectInputStream. It is set up using the
 * StatXMLTagAliaser class for all stats stuff. For
 * further documentation look at the XMLObjectInputStream
 * documentation
 * @see XMLObjectInputStream
 */
public class StatXMLObjectInputStream extends XMLObjectInputStream{
	
	public StatXMLObjectInputStream(){
		super();
		init();
	}
	public StatXMLObjectInputStream(InputStream in) {
		super(in);
		init();
	}
	
	public StatXMLObjectInputStream(BufferedInputStream bufferedIn) {
		super(bufferedIn);
		init();
	}
	
	/**
	 * Every constructor calls this after super, so the stream reads the same stats tag names that
	 * StatXMLObjectOutputStream writes.
	 */
	private void init(){
		XMLTagAliaser.setXMLAliases(new StatXMLTagAliaser(), this);
	}

}
