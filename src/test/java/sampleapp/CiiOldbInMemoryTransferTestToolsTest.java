/*
 * Runs the tool's command-line jobs inside this JVM by calling its main method, then checks what
 * they log and the files they write. Every run writes to one captured standard output, and each
 * run's log is the part of it added after the call began. Each test gets a fresh store folder, so
 * data points do not carry over between tests. The sample file sits in the working folder, so it
 * does carry over. The subscribe tests run the subscribe job on a separate thread, wait until it
 * subscribes, publish, and then wait for the twelve values to arrive.
 */
package sampleapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs the tool's jobs through its main, with the CII store in a temporary folder and the working folder target/. */
class CiiOldbInMemoryTransferTestToolsTest {

	private static final String MATRIX_DP = "cii.oldb:/root/sample/bigdata/matrixDP";
	private static final String BINARY_DP = "cii.oldb:/root/sample/bigdata/binaryDP";
	private static final Path SAMPLE_FILE = Paths.get("sampleMatrix.bin");

	/** Standard output, where the tool's console log goes: set before the tool's first run configures log4j. */
	private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

	static {
		// This runs in a static initializer, so it is in place before any test calls main.
		// Autoflush pushes each println into OUTPUT at once, so OUTPUT.size() keeps up with the
		// log.
		System.setOut(new PrintStream(OUTPUT, true));
	}

	@TempDir
	Path store;

	@BeforeEach
	void useTemporaryStore() {
		// JUnit creates and removes the @TempDir for each test, so every test starts with no data
		// points or configurations.
		System.setProperty("cii.store.dir", store.toString());
	}

	private static String run(String... args) throws Exception {
		// Text before this offset belongs to earlier runs and stays in OUTPUT.
		int start = OUTPUT.size();
		CiiOldbInMemoryTransferTestTools.main(args);
		return OUTPUT.toString().substring(start);
	}

	@Test
	void helpListsEveryOption() throws Exception {
		String help = run();

		assertTrue(help.contains("usage: In memory test tool"), help);
		for (String option : new String[] { "-c,", "-cb,", "-crb,", "-d,", "-db,", "-p,", "-pb,", "-s,", "-sb," }) {
			assertTrue(help.contains(option), option + " missing in " + help);
		}
	}

	@Test
	void createSampleDataFileWritesColumnPlusFractionForEachRow() throws Exception {
		String log = run("-crb", "2");

		assertTrue(log.contains("Setting height to 2") && log.contains("Written 49 KB to "), log);
		// The file holds 6316 columns by 2 rows of 4-byte floats, which is 50528 bytes; 50528 /
		// 1024 = 49.3, logged as 49 KB.
		assertEquals(6316 * 2 * 4, Files.size(SAMPLE_FILE));
		try (DataInputStream in = new DataInputStream(new FileInputStream(SAMPLE_FILE.toFile()))) {
			// The file starts 0.14, 0.14, 1.14, and its last float is 6315.14, which is 6315 plus
			// the same 0.14.
			assertEquals(List.of(0.14f, 0.14f, 1.14f), List.of(in.readFloat(), in.readFloat(), in.readFloat()));
			// This skips to the last float: the total bytes, minus the 12 already read, minus the
			// 4 about to be read.
			in.skipBytes(6316 * 2 * 4 - 16);
			assertEquals(6315.14f, in.readFloat());
		}
	}

	@ParameterizedTest
	@CsvSource({ "-c, " + MATRIX_DP + ", testBigMatrixMd, MdOldbMatrix", "-cb, " + BINARY_DP + ", testBigBinaryMd, MdOldbBinary" })
	void createLogsTheDataPointInfoWithItsServerAlias(String option, String dp, String metadata, String type)
			throws Exception {
		String log = run(option);

		// find returns the captured groups, and the list's toString gives their text for the
		// contains checks.
		String info = find(log, "Created DP, configuration info:(.*)").toString();
		for (String field : new String[] { dp, metadata, type, "testExtRedisServer" }) {
			assertTrue(info.contains(field), field + " missing in " + info);
		}
	}

	@ParameterizedTest
	@CsvSource({ "-c, -d, -p, " + MATRIX_DP, "-cb, -db, -pb, " + BINARY_DP })
	void publishAfterDeleteNamesTheMissingDataPoint(String create, String delete, String publish, String dp)
			throws Exception {
		run(create);
		String log = run(delete);

		assertTrue(log.contains("Deleted DP " + dp), log);
		// After the delete, publishing must fail with a message that names the data point.
		Exception refused = assertThrows(Exception.class, () -> run(publish));
		assertTrue(refused.getMessage().contains(dp), refused.getMessage());
	}

	@Test
	void subscriberGetsEachPublishedMatrixWithItsTimestamp() throws Exception {
		run("-c");

		String log = logWhileSubscribed("-s", () -> run("-p", "1"));

		List<String> published = find(log, "Start publishing data TS: (\\S+),  size 0 MB");
		// The publish job logs 12 timestamps, and the subscriber must receive exactly those, in
		// the same order.
		assertEquals(12, published.size());
		assertEquals(published, find(log, "newValue from " + MATRIX_DP + ", TS: (\\S+),  size: 0 MB"));
	}

	@Test
	void subscriberGetsEachPublishedBinary() throws Exception {
		run("-cb");
		// Binary publishing reads sampleMatrix.bin, so the file is created first; a height of 2
		// gives the 49 KB size checked below.
		run("-crb", "2");

		String log = logWhileSubscribed("-sb", () -> run("-pb"));

		assertEquals(12, find(log, "newValue from " + BINARY_DP + ", TS: (\\S+),  size: 49 KB").size());
	}

	/** What is logged while the subscribe job runs in a thread of its own and the publish job writes its 12 values. */
	private static String logWhileSubscribed(String subscribe, Callable<String> publish) throws Exception {
		int start = OUTPUT.size();
		Thread subscriber = new Thread(() -> {
			try {
				CiiOldbInMemoryTransferTestTools.main(new String[] { subscribe });
			} catch (Exception interrupted) {
				// the run ends
			}
		});
		subscriber.start();
		// The stub subscription only delivers values written after it starts, so publishing waits
		// until the subscription is logged.
		awaitLog(start, "Creating subscription to: (\\S+)", 1);
		Thread.sleep(500);
		publish.call();
		awaitLog(start, "newValue from (\\S+)", 12);
		// The interrupt ends the subscribe job, and any exception it throws is swallowed inside
		// the thread.
		subscriber.interrupt();
		subscriber.join();
		return OUTPUT.toString().substring(start);
	}

	private static void awaitLog(int start, String pattern, int times) throws InterruptedException {
		// This polls every 100 ms, up to 100 times (about 10 s), and gives up without failing; the
		// assertions that follow report any shortfall.
		for (int i = 0; i < 100 && find(OUTPUT.toString().substring(start), pattern).size() < times; i++) {
			Thread.sleep(100);
		}
	}

	/** The first group of each match of the pattern. */
	private static List<String> find(String log, String pattern) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile(pattern).matcher(log);
		while (m.find()) {
			// Every pattern passed in needs a capturing group, because group(1) throws when there
			// is none.
			found.add(m.group(1));
		}
		return found;
	}

	@Test
	void publishBinaryWithoutSampleFileAsksToCreateIt() throws Exception {
		run("-cb");
		// The sample file lives in the working folder, not the temporary store, so a copy left by
		// an earlier test must be removed first.
		Files.deleteIfExists(SAMPLE_FILE);

		Exception refused = assertThrows(Exception.class, () -> run("-pb"));
		assertEquals("File sampleMatrix.bin not found. First create sample file", refused.getMessage());
	}
}
