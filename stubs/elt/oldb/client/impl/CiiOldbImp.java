// Stand-in for ESO CII's OLDB client and the OLDB service behind it: a data point is a folder of CiiFileStore, and
// its CiiOldbDataPointInfo stands in the configuration service, where the tool reads and updates it.
package elt.oldb.client.impl;

import elt.config.classes.CiiOldbDataPointInfo;
import elt.config.client.CiiFileStore;
import elt.error.CiiException;
import elt.oldb.client.CiiOldb;
import elt.oldb.client.CiiOldbDataPoint;
import elt.oldb.client.util.CiiOldbUriUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class CiiOldbImp implements CiiOldb {

	private static final CiiOldbImp INSTANCE = new CiiOldbImp();

	private CiiOldbImp() {
	}

	public static CiiOldbImp getInstance() {
		return INSTANCE;
	}

	@Override
	public void createDataPoint(URI uri, String metadataInstanceName, String metadataClassName) throws CiiException {
		try {
			Files.createDirectories(folder(uri));
		} catch (IOException e) {
			throw new CiiException("Cannot create " + uri + ": " + e, e);
		}
		CiiFileStore.write(infoPath(uri), new CiiOldbDataPointInfo(uri, metadataInstanceName, metadataClassName), true);
	}

	@Override
	public void deleteDataPoint(URI uri) throws CiiException {
		CiiFileStore.delete(infoPath(uri));
		CiiFileStore.delete(folder(uri));
	}

	@Override
	public CiiOldbDataPoint getDataPoint(URI uri) throws CiiException {
		Path folder = folder(uri);
		if (!Files.isDirectory(folder)) {
			throw new CiiException("Data point " + uri + " does not exist");
		}
		return new CiiOldbDataPoint(uri, folder);
	}

	/** Nothing stays open: each call opens and closes the store's files itself. */
	public void close() {
	}

	private static Path folder(URI uri) throws CiiException {
		return CiiFileStore.path(uri.toString());
	}

	private static Path infoPath(URI uri) throws CiiException {
		return CiiFileStore.path(CiiOldbUriUtils.CONFIG_INFO_URI_ROOT + uri.getPath());
	}
}
