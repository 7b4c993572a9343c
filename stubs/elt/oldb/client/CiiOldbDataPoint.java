// Stand-in for ESO CII's OLDB data point: its values are numbered files in its folder of CiiFileStore, so that a
// subscriber in any run gets each value that any run writes.
package elt.oldb.client;

import elt.config.client.CiiFileStore;
import elt.error.CiiException;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.stream.Stream;

public class CiiOldbDataPoint {

	/** How many of the newest values a data point keeps for its subscribers. */
	private static final int KEPT_VALUES = 20;
	private static final long POLL_MILLIS = 20;

	private final URI uri;
	private final Path folder;

	public CiiOldbDataPoint(URI uri, Path folder) {
		this.uri = uri;
		this.folder = folder;
	}

	public void writeValue(Object value) throws CiiException {
		writeValue(value, Instant.now());
	}

	public void writeValue(Object value, Instant timestamp) throws CiiException {
		CiiOldbDpValue<Object> dpValue = new CiiOldbDpValue<>(value, timestamp);
		long number = newestNumber() + 1;
		while (!CiiFileStore.write(folder.resolve(Long.toString(number)), dpValue, false)) {
			number++; // another run wrote this one meanwhile
		}
		CiiFileStore.delete(folder.resolve(Long.toString(number - KEPT_VALUES)));
	}

	/**
	 * Hands each value written from now on to the subscription, in order, on a daemon thread; when the data point is
	 * deleted, tells the subscription so and stops.
	 */
	public void subscribe(CiiOldbDpSubscription subscription) throws CiiException {
		long newest = newestNumber();
		Thread thread = new Thread(() -> {
			try {
				for (long next = newest + 1;;) {
					CiiOldbDpValue<?> dpValue = (CiiOldbDpValue<?>) CiiFileStore.read(folder.resolve(Long.toString(next)));
					if (dpValue != null) {
						subscription.newValue(dpValue, uri);
						next++;
					} else if (!Files.isDirectory(folder)) {
						subscription.dpRemoved(uri);
						return;
					} else {
						Thread.sleep(POLL_MILLIS);
					}
				}
			} catch (InterruptedException e) {
				// the subscription ends
			} catch (CiiException e) {
				e.printStackTrace();
			}
		}, "subscription " + uri);
		thread.setDaemon(true);
		thread.start();
	}

	private long newestNumber() throws CiiException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+"))
					.mapToLong(Long::parseLong).max().orElse(0);
		} catch (IOException e) {
			throw new CiiException("Cannot read the values of " + uri + ": " + e, e);
		}
	}
}
