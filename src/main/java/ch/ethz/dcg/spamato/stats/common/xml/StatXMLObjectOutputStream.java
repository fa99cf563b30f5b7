package ch.ethz.dcg.spamato.stats.common.xml;

import ch.ethz.dcg.spamato.base.common.util.xml.XMLObjectOutputStream;
import ch.ethz.dcg.spamato.base.common.util.xml.XMLTagAliaser;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The StatXMLObjectOutputStream class is a special
 * XMLObjectOutputStream. It is set up using the
 * StatXMLTagAliaser class for all stats stuff. For
 * further documentation look at the XMLObjectOutputStream
 * documentation
 * @see XMLObjectOutputStream
 */
public class StatXMLObjectOutputStream extends XMLObjectOutputStream{

	public StatXMLObjectOutputStream(OutputStream out){
		super(out);
		init();
	}

	public StatXMLObjectOutputStream(){
		super();
		init();
	}
	
	public StatXMLObjectOutputStream(BufferedOutputStream bufferedOut){
		super(bufferedOut);
		init();
	}
	/**
	 * Every constructor calls this after super, so the stream writes the same stats tag names that
	 * StatXMLObjectInputStream expects.
	 */
	private void init(){
		XMLTagAliaser.setXMLAliases(new StatXMLTagAliaser(), this);
	}

}
