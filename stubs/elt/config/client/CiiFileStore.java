// Stand-in for the storage of ESO CII's configuration and OLDB services: Serializable objects kept as files under
// the folder that the system property cii.store.dir names (cii-store in java.io.tmpdir by default), so that
// separate runs, one after another or at once, share what they store.
package elt.config.client;

import elt.error.CiiException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class CiiFileStore {

	private CiiFileStore() {
	}

	/** The file or folder that holds what is stored under this name. */
	public static Path path(String name) throws CiiException {
		String defaultDir = Paths.get(System.getProperty("java.io.tmpdir"), "cii-store").toString();
		try {
			Path dir = Files.createDirectories(Paths.get(System.getProperty("cii.store.dir", defaultDir)));
			return dir.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new CiiException("Cannot open the store folder: " + e, e);
		}
	}

	/**
	 * Writes the data to the file whole: a reader sees all of it or none. An existing file is replaced where
	 * replace is true; else it is kept and false is returned.
	 */
	public static boolean write(Path file, Object data, boolean replace) throws CiiException {
		Path tmp = null;
		try {
			tmp = Files.createTempFile(file.getParent(), ".tmp", null);
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
				out.writeObject(data);
			}
			if (replace) {
				Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE);
			} else {
				Files.createLink(file, tmp);
			}
			return true;
		} catch (FileAlreadyExistsException e) {
			return false;
		} catch (IOException e) {
			throw new CiiException("Cannot write " + file + ": " + e, e);
		} finally {
			delete(tmp);
		}
	}

	/** What the file holds, or null where there is no such file. */
	public static Object read(Path file) throws CiiException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
			return in.readObject();
		} catch (NoSuchFileException e) {
			return null;
		} catch (IOException | ClassNotFoundException e) {
			throw new CiiException("Cannot read " + file + ": " + e, e);
		}
	}

	/** Deletes the file, or the folder with all it holds, where there is one. */
	public static void delete(Path path) throws CiiException {
		if (path == null || Files.notExists(path)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.deleteIfExists(p);
			}
		} catch (NoSuchFileException e) {
			// deleted meanwhile by another run
		} catch (IOException e) {
			throw new CiiException("Cannot delete " + path + ": " + e, e);
		}
	}
}
