/*
 * Runs one tracker inside the test JVM for the whole class, on a daemon thread and a free port,
 * and checks the peer lists it sends back when peers announce that they share a file. announce
 * sends one peer-list request that names a single shared file, and turns the answer into
 * "host:port" strings. The first test reaches the tracker's state through the
 * NeighborSelectionStrategy singleton: it ages one peer by reflection and then runs the cleaner
 * directly. The second test starts a separate tracker process with restrict_files set and a hash
 * file for one allowed file, and checks that only that file is tracked.
 */
package ch.ethz.dcg.spamato.peerato;

import static org.junit.Assert.*;

import ch.ethz.dcg.plugin.PluginDirs;
import ch.ethz.dcg.plugin.config.MemoryConfiguration;
import ch.ethz.dcg.spamato.peerato.common.Connection;
import ch.ethz.dcg.spamato.peerato.common.msg.Message;
import ch.ethz.dcg.spamato.peerato.common.msg.MessageFactory;
import ch.ethz.dcg.spamato.peerato.common.msg.PeerListAnswerMessage;
import ch.ethz.dcg.spamato.peerato.common.msg.data.Hash;
import ch.ethz.dcg.spamato.peerato.common.msg.data.HashFile;
import ch.ethz.dcg.spamato.peerato.common.msg.data.InetSocketAddressInfo;
import ch.ethz.dcg.spamato.peerato.common.msg.data.SharedFileInfo;
import ch.ethz.dcg.spamato.peerato.tracker.NeighborSelectionStrategy;
import ch.ethz.dcg.spamato.peerato.tracker.Peer;
import ch.ethz.dcg.spamato.peerato.tracker.TrackerServer;
import ch.ethz.dcg.spamato.peerato.tracker.TrackerSettings;
import ch.ethz.dcg.spamato.webconfig.Http;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrackerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static because the tracker is started once for the class and every test talks to this same
	 * port.
	 */
	private static int port;

	@BeforeClass
	public static void startTracker() throws Exception {
		// The port is written as socket_port_number, so the tracker listens on the port just found
		// free.
		port = Http.freePort();
		MemoryConfiguration config = new MemoryConfiguration();
		config.set("socket_port_number", String.valueOf(port));
		TrackerServer tracker = new TrackerServer(new TrackerSettings(config));
		// start runs on its own thread so that startTracker can return while the tracker serves.
		// Failures are only printed, so a tracker that does not come up shows as wrong peer lists
		// in the tests.
		Thread thread = new Thread(() -> {
			try {
				tracker.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A daemon thread keeps the JVM from waiting on the tracker when the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	/** The peers the tracker answers a peer listening on the given port that shares the file. */
	static List<String> announce(int trackerPort, int peerPort, Hash file) throws Exception {
		Message answer = Connection.request("127.0.0.1", trackerPort,
				MessageFactory.createPeerListRequestMessage(peerPort, false, new SharedFileInfo[] {new SharedFileInfo(file, true)}));
		// A null answer counts as an empty list, so a lost answer looks the same as an answer with
		// no peers.
		if (answer == null)
			return List.of();
		return Arrays.stream(((PeerListAnswerMessage) answer).getPeers()).map(Object::toString).toList();
	}

	@Test
	public void peersSharingAFileGetEachOtherAndOldOnesAreDropped() throws Exception {
		Hash file = new Hash("aaaa");
		// 7001 is the first to share the file and gets nobody. 7002 then gets 7001, and 7001
		// announcing again gets only 7002, never itself. A peer sharing another hash gets none of
		// them.
		assertEquals(List.of(), announce(port, 7001, file));
		assertEquals(List.of("127.0.0.1:7001"), announce(port, 7002, file));
		assertEquals(List.of("127.0.0.1:7002"), announce(port, 7001, file));
		assertEquals(List.of(), announce(port, 7003, new Hash("bbbb")));

		// peer 7001 has not announced itself for long: the cleaner drops it
		Peer old = NeighborSelectionStrategy.getInstance().getPeer(new InetSocketAddressInfo(InetAddress.getByName("127.0.0.1"), 7001));
		// The private timestamp is set to 0, so the peer looks older than any cutoff, and
		// removeOldData is called directly instead of waiting for the cleaner to run.
		Field timestamp = Peer.class.getDeclaredField("timestamp");
		timestamp.setAccessible(true);
		timestamp.setLong(old, 0);
		NeighborSelectionStrategy.getInstance().removeOldData();
		// A new peer, 7004, is told only of 7002, which shows that 7001 was removed.
		assertEquals(List.of("127.0.0.1:7002"), announce(port, 7004, file));
	}

	@Test
	public void withRestrictFilesOnlyTheFilesOfTheHashFilesAreTracked() throws Exception {
		// The separate tracker runs in its own folder, which holds files/allowed.hashfile.xml and
		// a tracker.config with restrict_files=true. Its port is passed as the program argument.
		File dir = tmp.newFolder("tracker");
		File allowed = new File(tmp.getRoot(), "allowed.bin");
		PluginDirs.write(allowed, "the allowed file");
		new File(dir, "files").mkdirs();
		new HashFile(allowed).writeToFile(new File(dir, "files/allowed.hashfile.xml"));
		PluginDirs.write(new File(dir, "tracker.config"), "restrict_files=true\n");
		int restricted = Http.freePort();
		Process tracker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TrackerServer.class.getName(), String.valueOf(restricted)).directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "tracker.log")).start();
		try {
			// Polls the log up to 100 times, 100 ms apart, for "listening". After about ten
			// seconds the test goes on anyway.
			for (int i = 0; i < 100 && !new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "tracker.log").toPath()))
					.contains("listening"); i++)
				Thread.sleep(100);
			Hash other = new Hash("cccc");
			// Even the second peer for an unlisted hash gets nobody, so that file is not tracked.
			assertEquals(List.of(), announce(restricted, 7101, other));
			assertEquals(List.of(), announce(restricted, 7102, other));
			Hash file = Hash.fromFile(allowed);
			assertEquals(List.of(), announce(restricted, 7101, file));
			// The hash of the allowed file is tracked, and the second peer gets the first.
			assertEquals(List.of("127.0.0.1:7101"), announce(restricted, 7102, file));
		} finally {
			// waitFor makes sure the process has ended before the temporary folder is removed.
			tracker.destroy();
			tracker.waitFor();
		}
	}
}
