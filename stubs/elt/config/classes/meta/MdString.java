// Stand-in for ESO CII's string metadata instance: a string value kept in a configuration.
package elt.config.classes.meta;

import java.io.Serializable;

public class MdString implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	public static MdString getDefaultMDI() {
		return new MdString();
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
