// Stand-in for ESO CII's OLDB metadata: what the metadata instances of the data point types have in common.
package elt.config.classes.meta;

import java.io.Serializable;

public abstract class MdOldb implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String metadataInstanceName;
	private final String description;

	protected MdOldb(String metadataInstanceName, String description) {
		this.metadataInstanceName = metadataInstanceName;
		this.description = description;
	}

	public String getMetadataInstanceName() {
		return metadataInstanceName;
	}
}
