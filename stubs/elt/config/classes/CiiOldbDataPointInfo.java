// Stand-in for ESO CII's configuration of an OLDB data point, kept by the configuration service.
package elt.config.classes;

import elt.config.classes.meta.MdString;

import java.io.Serializable;
import java.net.URI;

public class CiiOldbDataPointInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final URI dataPoint;
	private final String metadataInstanceName;
	private final String metadataClassName;
	private MdString serverAlias;

	public CiiOldbDataPointInfo(URI dataPoint, String metadataInstanceName, String metadataClassName) {
		this.dataPoint = dataPoint;
		this.metadataInstanceName = metadataInstanceName;
		this.metadataClassName = metadataClassName;
	}

	public void setServerAlias(MdString serverAlias) {
		this.serverAlias = serverAlias;
	}

	@Override
	public String toString() {
		return "CiiOldbDataPointInfo[dataPoint=" + dataPoint + ", metadataInstanceName=" + metadataInstanceName
				+ ", metadataClassName=" + metadataClassName + ", serverAlias=" + serverAlias + "]";
	}
}
