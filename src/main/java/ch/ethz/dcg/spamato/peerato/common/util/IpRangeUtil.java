package ch.ethz.dcg.spamato.peerato.common.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Finds the file of an IP address in an IP ranges file: lines "[first address] [last address]
 * [file]" (IPv4; the file relative to the ranges file's folder), '#' starting a comment.
 */
public class IpRangeUtil {

	/** The file of the first range that holds the address; an IOException when none does. */
	public static File getFile(String ip, File ipRangesFile) throws IOException {
		long address = toNumber(ip);
		for (String line : Files.readAllLines(ipRangesFile.toPath(), StandardCharsets.UTF_8)) {
			// The comment is stripped first. The line then splits into at most three fields, so
			// the file name may contain spaces. Blank and comment-only lines give fewer fields and
			// are skipped.
			String[] fields = line.replaceAll("#.*", "").trim().split("\\s+", 3);
			if (fields.length < 3)
				continue;
			// Both bounds are inclusive. Ranges are tried in file order, so when ranges overlap
			// the first one wins.
			if (toNumber(fields[0]) <= address && address <= toNumber(fields[1])) {
				File file = new File(fields[2]);
				return (file.isAbsolute() ? file : new File(ipRangesFile.getAbsoluteFile().getParentFile(), fields[2]));
			}
		}
		throw new IOException("The address " + ip + " is in no range of " + ipRangesFile);
	}

	private static long toNumber(String ip) throws IOException {
		// IPv6 addresses give 16 bytes and are rejected. A malformed bound in the ranges file
		// fails the same way.
		byte[] bytes = InetAddress.getByName(ip).getAddress();
		if (bytes.length != 4)
			throw new IOException("Not an IPv4 address: " + ip);
		long number = 0;
		for (byte b : bytes)
			number = (number << 8) | (b & 0xff);
		return number;
	}
}
