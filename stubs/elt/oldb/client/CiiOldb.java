// Stand-in for ESO CII's OLDB client interface: the online database's data points.
package elt.oldb.client;

import elt.error.CiiException;

import java.net.URI;

public interface CiiOldb {

	/** Creates the data point, whose values are described by the named metadata instance of the named class. */
	void createDataPoint(URI uri, String metadataInstanceName, String metadataClassName) throws CiiException;

	/** Deletes the data point, its configuration and its values; does nothing where there is no such data point. */
	void deleteDataPoint(URI uri) throws CiiException;

	/** The data point, which must have been created. */
	CiiOldbDataPoint getDataPoint(URI uri) throws CiiException;
}
