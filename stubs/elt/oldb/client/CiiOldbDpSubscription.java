// Stand-in for ESO CII's OLDB subscription: what a subscriber to a data point is told.
package elt.oldb.client;

import java.net.URI;

public interface CiiOldbDpSubscription {

	void newValue(CiiOldbDpValue<?> dpValue, URI dpUri);

	void staleValue(URI dpUri);

	void dpRemoved(URI dpUri);
}
