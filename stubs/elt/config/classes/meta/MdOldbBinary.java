// Stand-in for ESO CII's metadata of a binary data point, whose values are ByteBuffers.
package elt.config.classes.meta;

import java.nio.ByteBuffer;

public class MdOldbBinary extends MdOldb {

	private static final long serialVersionUID = 1L;

	/** The default value's bytes: a ByteBuffer is not Serializable. */
	private final byte[] defaultValue;

	public MdOldbBinary(String metadataInstanceName, String description, ByteBuffer defaultValue, String unit,
			String format, long version) {
		super(metadataInstanceName, description);
		this.defaultValue = new byte[defaultValue.remaining()];
		defaultValue.duplicate().get(this.defaultValue);
	}
}
