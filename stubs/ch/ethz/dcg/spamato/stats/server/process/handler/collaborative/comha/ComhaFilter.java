/*
 * Stand-in for the client of the Comha network, whose protocol nothing in the tree tells. It
 * keeps the digests of the bodies of the mails it was asked about, in checker-data/comha.digests
 * of the working directory: a body that was asked about before (another user reported it too) is
 * spam.
 */
package ch.ethz.dcg.spamato.stats.server.process.handler.collaborative.comha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;

public class ComhaFilter {
	private static final File DIGESTS = new File("checker-data/comha.digests");

	public ComhaResult checkMail(String body) {
		try {
			String digest = HexFormat.of().formatHex(
					MessageDigest.getInstance("SHA-1").digest(body.trim().replaceAll("\\s+", " ").getBytes(StandardCharsets.UTF_8)));
			synchronized (ComhaFilter.class) {
				DIGESTS.getParentFile().mkdirs();
				long seen = DIGESTS.exists() ? Files.readAllLines(DIGESTS.toPath()).stream().filter(digest.toString()::equals).count() : 0;
				Files.write(DIGESTS.toPath(), (digest + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				return new ComhaResult(seen > 0 ? 1 : 0, "digest=" + digest + " seen before=" + seen);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
