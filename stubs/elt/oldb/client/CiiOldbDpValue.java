// Stand-in for ESO CII's OLDB data point value: a value with its timestamp.
package elt.oldb.client;

import elt.oldb.exceptions.CiiOldbDpQualityException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.time.Instant;

public class CiiOldbDpValue<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The value, where a ByteBuffer, which is not Serializable, is kept as its remaining bytes. */
	private final Object value;
	private final Instant timestamp;

	public CiiOldbDpValue(T value, Instant timestamp) {
		if (value instanceof ByteBuffer buffer) {
			byte[] bytes = new byte[buffer.remaining()];
			buffer.duplicate().get(bytes);
			this.value = bytes;
		} else {
			this.value = value;
		}
		this.timestamp = timestamp;
	}

	@SuppressWarnings("unchecked")
	public T getValue() throws CiiOldbDpQualityException {
		return (T) (value instanceof byte[] bytes ? ByteBuffer.wrap(bytes) : value);
	}

	public Instant getTimestamp() {
		return timestamp;
	}
}
