/*
 * Message type names: Server holds answer codes, and Client holds the three kinds MessageFactory
 * picks by report subclass.
 */
package ch.ethz.dcg.spamato.stats.common.msg;

public interface MessageConstants {
	public interface Server{
		public final static String OK = "ok";
		public final static String ERROR = "error"; 
	}
	public interface Client{
		public final static String REPORT_RESULT = "report_result";
		public final static String REVOKE_RESULT = "revoke_result";
		public final static String CHECK_RESULT = "check_result";
	}
}
