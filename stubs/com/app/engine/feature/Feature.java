// Stands in for the porting runtime (Briviro): a plug-in that the activity runs at start.
package com.app.engine.feature;

/**
 * A plug-in named in the manifest's FEATURES meta-data; the activity calls check with its argument
 * string at start and onDestroy at the end.
 */
public interface Feature {

	void check(String args);

	void onDestroy();

	String getName();
}
