// Stand-in for ESO CII's metadata of a matrix data point, whose values are lists of elements, row after row.
package elt.config.classes.meta;

import java.util.ArrayList;
import java.util.List;

public class MdOldbMatrix extends MdOldb {

	private static final long serialVersionUID = 1L;

	private final ArrayList<?> defaultValue;
	private final Class<?> elementType;
	private final int width;

	public MdOldbMatrix(String metadataInstanceName, String description, List<?> defaultValue, String unit,
			String format, long version, Class<?> elementType, int width) {
		super(metadataInstanceName, description);
		this.defaultValue = new ArrayList<>(defaultValue);
		this.elementType = elementType;
		this.width = width;
	}
}
