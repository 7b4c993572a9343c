// Stand-in for ESO CII's configuration client and the configuration service behind it: configurations and
// metadata instances are kept in CiiFileStore, where every run of the tool finds them.
package elt.config.client;

import elt.config.classes.meta.MdOldb;
import elt.error.CiiException;

import java.net.URI;
import java.nio.file.Path;

public class CiiConfigClient {

	private static final CiiConfigClient INSTANCE = new CiiConfigClient();

	private boolean writeEnabled;

	/** A configuration read from the service. */
	public static class CiiConfig {

		private final Object data;

		CiiConfig(Object data) {
			this.data = data;
		}

		public <T> T getData(Class<T> type) {
			return type.cast(data);
		}
	}

	private CiiConfigClient() {
	}

	public static CiiConfigClient getInstance() {
		return INSTANCE;
	}

	/** Writes are refused until they are enabled. */
	public void setWriteEnabled(boolean writeEnabled) {
		this.writeEnabled = writeEnabled;
	}

	public void saveMetadata(URI uri, MdOldb metadata) throws CiiException {
		checkWriteEnabled();
		CiiFileStore.write(metadataPath(uri, metadata.getMetadataInstanceName()), metadata, true);
	}

	/** Deletes the metadata instance; it has one version, which a version of -1, all versions, takes too. */
	public void deleteMetadata(URI uri, String metadataInstanceName, int version) throws CiiException {
		checkWriteEnabled();
		CiiFileStore.delete(metadataPath(uri, metadataInstanceName));
	}

	public CiiConfig retrieveConfig(URI uri) throws CiiException {
		Object data = CiiFileStore.read(CiiFileStore.path(uri.toString()));
		if (data == null) {
			throw new CiiException("No configuration at " + uri);
		}
		return new CiiConfig(data);
	}

	public void updateConfig(URI uri, Object data) throws CiiException {
		checkWriteEnabled();
		CiiFileStore.write(CiiFileStore.path(uri.toString()), data, true);
	}

	/** Ends this run's use of the service: writes are refused again. */
	public void close() {
		writeEnabled = false;
	}

	private void checkWriteEnabled() throws CiiException {
		if (!writeEnabled) {
			throw new CiiException("Writing to the configuration service is not enabled");
		}
	}

	private static Path metadataPath(URI uri, String metadataInstanceName) throws CiiException {
		return CiiFileStore.path(uri + "/metadata/" + metadataInstanceName);
	}
}
