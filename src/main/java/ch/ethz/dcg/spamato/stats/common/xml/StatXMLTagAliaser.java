package ch.ethz.dcg.spamato.stats.common.xml;

import ch.ethz.dcg.spamato.base.common.util.msg.Message;
import ch.ethz.dcg.spamato.base.common.util.xml.XMLTagAliaser;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.stats.common.data.CheckStatReport;
import ch.ethz.dcg.spamato.stats.common.data.ReportStatReport;
import ch.ethz.dcg.spamato.stats.common.data.RevokeStatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatDecision;
import ch.ethz.dcg.spamato.stats.common.data.StatReport;
import ch.ethz.dcg.spamato.stats.common.data.StatResult;

public final class StatXMLTagAliaser extends XMLTagAliaser{

	    protected final void initTags()
	    {
	        // Both stats streams install these aliases. Renaming a tag or a class here breaks
	        // reading data written under the old names. Message is listed because reports travel
	        // wrapped in one, Mail because a report carries one.
	        tags = new XMLTagAliaser.XMLTagAlias[] {
	            new XMLTagAliaser.XMLTagAlias(this, "Message", Message.class),
				new XMLTagAliaser.XMLTagAlias(this, "StatReport", StatReport.class),
				new XMLTagAliaser.XMLTagAlias(this, "CheckStatReport", CheckStatReport.class),
				new XMLTagAliaser.XMLTagAlias(this, "ReportStatReport", ReportStatReport.class),
				new XMLTagAliaser.XMLTagAlias(this, "RevokeStatReport", RevokeStatReport.class),
				new XMLTagAliaser.XMLTagAlias(this, "StatResult", StatResult.class),
				new XMLTagAliaser.XMLTagAlias(this, "StatDecision", StatDecision.class),
				new XMLTagAliaser.XMLTagAlias(this, "Mail", Mail.class)
	        };
	    }
}
