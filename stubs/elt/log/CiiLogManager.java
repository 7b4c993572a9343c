// Stand-in for ESO CII's log manager: hands out log4j loggers.
package elt.log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class CiiLogManager {

	private CiiLogManager() {
	}

	/** A logger whose messages are String.format patterns, filled in with the arguments. */
	public static Logger getLogger(String name) {
		return LogManager.getFormatterLogger(name);
	}
}
