package ch.ethz.dcg.spamato.filter.razor.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of Razor servers (host or host:port), kept one a line in a file of the plugin dir.
 */
public abstract class ServerList {
	private final File file;
	private List<String> servers = new ArrayList<String>();

	protected ServerList(File file) {
		this.file = file;
		try {
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					// Lines are trimmed and blank ones are skipped.
					if (line.trim().length() > 0)
						servers.add(line.trim());
				}
			}
		} catch (IOException e) {
			// A read failure leaves the list empty, so the next connect goes to discovery.
			e.printStackTrace();
		}
	}

	public synchronized List<String> getServers() {
		// A copy, so callers can iterate without holding the lock.
		return new ArrayList<String>(servers);
	}

	/** Replaces and saves the list; null empties it. */
	public synchronized void setServers(String[] newServers) {
		// The array is copied, so later changes to it leave the list alone.
		servers = (newServers == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(newServers)));
		try {
			// If writing fails, the new list holds in memory for this run only.
			Files.write(file.toPath(), servers, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
