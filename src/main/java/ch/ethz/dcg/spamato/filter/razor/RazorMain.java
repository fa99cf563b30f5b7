package ch.ethz.dcg.spamato.filter.razor;

import ch.ethz.dcg.spamato.base.common.filter.FilterResult;
import ch.ethz.dcg.spamato.factory.common.Mail;
import ch.ethz.dcg.spamato.factory.common.main.Spamato;
import ch.ethz.dcg.spamato.filter.razor.config.CatalogueServerList;
import ch.ethz.dcg.spamato.filter.razor.config.DiscoveryServerList;
import ch.ethz.dcg.spamato.filter.razor.config.NominationServerList;
import ch.ethz.dcg.spamato.filter.razor.config.ServerList;
import ch.ethz.dcg.spamato.logging.LogFacility;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Razor client: it cuts each mail into its parts, computes the signatures of each part with
 * the two engines (4: the part's text, keyed with the server's ep4; 8: its letters only), and asks
 * a catalogue server for them, or reports or revokes them at a nomination server after logging
 * in. The catalogue and nomination servers are asked from a discovery server when none are known,
 * or when none of the known ones answers.
 */
public class RazorMain {
	/**
	 * Index 0 is engine 4, whose signature is keyed with the server's ep4; index 1 is engine 8,
	 * which hashes the letters only.
	 */
	private static final String[] ENGINES = {"4", "8"};

	private final RazorFilter filter;
	private final Spamato spamato;
	private final Logger logger;

	public RazorMain(RazorFilter filter, Spamato spamato) {
		this.filter = filter;
		this.spamato = spamato;
		this.logger = LogFacility.getLogger(null);
	}

	public FilterResult[] checkMails(Mail[] mails) throws Exception {
		// One catalogue connection serves every mail of the call, and the finally block closes it
		// even when a check throws.
		RazorCommunicationEngine engine = new RazorCommunicationEngine(connect(CatalogueServerList.getInstance()));
		try {
			FilterResult[] results = new FilterResult[mails.length];
			for (int i = 0; i < mails.length; i++) {
				// The ep4 comes from the server being asked, so engine-4 signatures are computed
				// with that server's key.
				RazorMail razorMail = createRazorMail(mails[i], engine.getServerEp4());
				List<String> hashes = getHashes(razorMail);
				// A mail whose parts were all skipped sends no query, and its parts get no
				// responses.
				if (!hashes.isEmpty()) {
					// Signatures are passed first and engines second here, while reportSigs and
					// revokeSigs get engines first. The confidences line up with hashes by index.
					int[] confidences = engine.askForSpam(values(hashes, 1), values(hashes, 0));
					for (int j = 0; j < razorMail.getPartSize(); j++) {
						RazorMail.Part part = razorMail.getPart(j);
						// A hash shared by several parts is asked once, and indexOf gives every
						// such part the same confidence.
						for (int k = 0; k < part.getHashCount(); k++)
							part.setResponse(part.getHash(k), String.valueOf(confidences[hashes.indexOf(part.getHash(k))]));
					}
				}
				// A negative result is reported as UNKNOWN with this text; zero and above pass
				// through as the result.
				int result = razorMail.getResult();
				results[i] = (result < 0 ? new FilterResult(filter.getID(), filter.getName(), FilterResult.ResultType.UNKNOWN,
						"The server knows no signature of the mail.") : new FilterResult(filter.getID(), filter.getName(), result));
			}
			return results;
		} finally {
			engine.disconnect();
		}
	}

	public void reportIt(Mail[] mails) {
		nominate(mails, true);
	}

	public void revokeIt(Mail[] mails) {
		nominate(mails, false);
	}

	/**
	 * Any exception is logged and ends the run, so the mails after a failing one are not nominated
	 * and callers never see the failure.
	 */
	private void nominate(Mail[] mails, boolean report) {
		RazorCommunicationEngine engine = null;
		try {
			engine = new RazorCommunicationEngine(connect(NominationServerList.getInstance()));
			// Logging in comes before any report or revoke on this connection.
			engine.authenticate();
			for (Mail mail : mails) {
				List<String> hashes = getHashes(createRazorMail(mail, engine.getServerEp4()));
				int[] results = (report ? engine.reportSigs(values(hashes, 0), values(hashes, 1))
						: engine.revokeSigs(values(hashes, 0), values(hashes, 1)));
				logger.info("Razor " + (report ? "report" : "revoke") + " of " + hashes.size() + " signatures: "
						+ java.util.Arrays.toString(results));
			}
		} catch (Exception e) {
			LogFacility.logStackTrace(logger, Level.WARNING, e);
		} finally {
			if (engine != null)
				engine.disconnect();
		}
	}

	public void dispose() {
	}

	/**
	 * A connection to the first server of the list that answers, asking the discovery servers for
	 * the list when it is empty or when none of its servers answers.
	 */
	private RazorServerConnection connect(ServerList list) throws RazorServerConnectionException {
		// Discovery runs at most once per call. An empty list is discovered first and tried once.
		// A list whose servers all fail is discovered once and tried again. A second failing round
		// throws.
		boolean discovered = false;
		if (list.getServers().isEmpty()) {
			discover();
			discovered = true;
		}
		while (true) {
			// getServers is read afresh each round, so the round after discover() tries the new
			// list.
			for (String server : list.getServers()) {
				RazorServerConnection connection = new RazorServerConnection(server);
				try {
					connection.connect();
					return connection;
				} catch (RazorServerConnectionException e) {
					logger.info(e.getMessage());
				}
			}
			if (discovered)
				throw new RazorServerConnectionException("None of the Razor servers " + list.getServers() + " answers.");
			discover();
			discovered = true;
		}
	}

	private void discover() throws RazorServerConnectionException {
		// The first discovery server that gives both lists sets them. One that fails with
		// RazorServerConnectionException, or gives null for either list, is passed over.
		for (String server : DiscoveryServerList.getInstance().getServers()) {
			try {
				RazorCommunicationEngine discovery = new RazorCommunicationEngine(new RazorServerConnection(server));
				String[] catalogue = discovery.askForCatalogueServerList();
				String[] nomination = discovery.askForNominationServerList();
				if (catalogue != null && nomination != null) {
					CatalogueServerList.getInstance().setServers(catalogue);
					NominationServerList.getInstance().setServers(nomination);
					return;
				}
			} catch (RazorServerConnectionException e) {
				logger.info(e.getMessage());
			}
		}
		throw new RazorServerConnectionException("No Razor discovery server answers: " + DiscoveryServerList.getInstance().getServers());
	}

	/**
	 * The mail as Razor sees it: its recreated source, and a part for each MIME part of the body
	 * (the whole body when it has none) with its signatures; a part without text is skipped.
	 */
	private RazorMail createRazorMail(Mail mail, String ep4) throws Exception {
		RazorMail razorMail = new RazorMail();
		StringBuffer source = RazorFilter.recreateMailSource(mail);
		razorMail.setOrigMail(source);
		// Without a blank line indexOf is -1, and Math.max leaves the headers empty instead of
		// failing.
		int headerEnd = source.indexOf("\n\n");
		razorMail.setHeaders(source.substring(0, Math.max(headerEnd, 0)));
		// A null body becomes one empty part, which is then skipped.
		String body = (mail.getBody() == null ? "" : mail.getBody());
		List<String> texts = splitParts(body);
		for (int i = 0; i < texts.size(); i++) {
			RazorMail.Part part = new RazorMail.Part();
			part.setId(razorMail.getId() + "." + i);
			part.setBody(texts.get(i));
			// A part counts as HTML when the mail says so, or when it contains "<html" in any
			// case.
			boolean html = mail.isHTMLEncoding() || texts.get(i).toLowerCase().contains("<html");
			// Tags become spaces so the words on both sides stay apart; whitespace runs then
			// collapse, so "<p>Hi</p>\n<b>you</b>" gives "Hi you".
			String cleaned = (html ? texts.get(i).replaceAll("<[^>]*>", " ").replace("&nbsp;", " ") : texts.get(i))
					.replaceAll("\\s+", " ").trim();
			part.setCleaned(cleaned);
			// A part with no text left gets no hashes and is left out of every query.
			if (cleaned.length() == 0) {
				part.setSkipMe(true);
			} else {
				part.addHash(ENGINES[0] + ":" + sha1(ep4 + "\n" + cleaned));
				// Only lowercased letters of any script remain, so "Hi, you 2!" gives "hiyou".
				part.addHash(ENGINES[1] + ":" + sha1(cleaned.toLowerCase().replaceAll("[^\\p{L}]+", "")));
			}
			razorMail.addPart(part);
		}
		return razorMail;
	}

	/**
	 * The parts of a MIME body, without their own headers: the body is cut at its boundary lines
	 * ("--" and the boundary of the first such line, when it comes again); a body without them is
	 * one part.
	 */
	private static List<String> splitParts(String body) {
		List<String> parts = new ArrayList<String>();
		// "\r?\n" splits both CRLF and LF endings, and the limit -1 keeps trailing empty lines.
		String[] lines = body.split("\r?\n", -1);
		String boundary = null;
		for (String line : lines) {
			// The boundary is the first line that starts with "--", has more after it and contains
			// no space.
			if (line.startsWith("--") && line.length() > 2 && !line.contains(" ")) {
				boundary = line;
				break;
			}
		}
		// A candidate that occurs only once in the body cannot delimit parts, so the body stays
		// whole.
		if (boundary == null || body.indexOf(boundary) == body.lastIndexOf(boundary)) {
			parts.add(body);
			return parts;
		}
		StringBuilder part = null;
		for (String line : lines) {
			// The closing "--boundary--" line also matches. Lines before the first boundary line
			// and after the last one belong to no part.
			if (line.startsWith(boundary)) {
				if (part != null)
					parts.add(withoutHeader(part.toString()));
				part = new StringBuilder();
			} else if (part != null) {
				// Each line gets '\n', so CRLF endings become LF.
				part.append(line).append('\n');
			}
		}
		return parts;
	}

	private static String withoutHeader(String part) {
		int end = part.indexOf("\n\n");
		// Only a part whose first line starts with "Content-" loses its header, up to the first
		// blank line.
		return (part.startsWith("Content-") && end >= 0 ? part.substring(end + 2) : part);
	}

	/** The hashes ("engine:signature") of the parts that are not skipped. */
	private static List<String> getHashes(RazorMail razorMail) {
		List<String> hashes = new ArrayList<String>();
		for (int i = 0; i < razorMail.getPartSize(); i++) {
			RazorMail.Part part = razorMail.getPart(i);
			// Each hash is kept once, in first-seen order, across all parts of the mail.
			for (int j = 0; !part.skipMe() && j < part.getHashCount(); j++) {
				if (!hashes.contains(part.getHash(j)))
					hashes.add(part.getHash(j));
			}
		}
		return hashes;
	}

	/** The engines (field 0) or the signatures (field 1) of the hashes. */
	private static String[] values(List<String> hashes, int field) {
		String[] values = new String[hashes.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = hashes.get(i).split(":")[field];
		return values;
	}

	private static String sha1(String text) throws Exception {
		// The result is 40 lowercase hex digits, the SHA-1 of the UTF-8 bytes.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
	}
}
