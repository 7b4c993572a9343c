// Stand-in for ESO CII's error class: the exception that the CII client stand-ins throw.
package elt.error;

public class CiiException extends Exception {

	private static final long serialVersionUID = 1L;

	public CiiException(String message) {
		super(message);
	}

	public CiiException(String message, Throwable cause) {
		super(message, cause);
	}
}
