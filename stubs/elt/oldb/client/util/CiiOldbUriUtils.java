// Stand-in for ESO CII's OLDB URI utilities: where the configuration of the data points stands.
package elt.oldb.client.util;

public final class CiiOldbUriUtils {

	/** The configuration URI that, followed by a data point's path, names that data point's CiiOldbDataPointInfo. */
	public static final String CONFIG_INFO_URI_ROOT = "cii.config://local/oldb/datapoints";

	private CiiOldbUriUtils() {
	}
}
