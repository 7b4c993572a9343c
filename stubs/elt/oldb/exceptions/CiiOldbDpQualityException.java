// Stand-in for ESO CII's OLDB exception for a data point value whose quality is not good.
package elt.oldb.exceptions;

import elt.error.CiiException;

public class CiiOldbDpQualityException extends CiiException {

	private static final long serialVersionUID = 1L;

	public CiiOldbDpQualityException(String message) {
		super(message);
	}
}
