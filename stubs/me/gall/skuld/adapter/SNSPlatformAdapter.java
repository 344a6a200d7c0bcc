// Stands in for the Skuld social sign-in and sharing service: it records what was launched and does nothing else.
package me.gall.skuld.adapter;

import java.util.ArrayList;
import java.util.List;

public class SNSPlatformAdapter {

	/** Every value passed to launch, in order. */
	public static final List<Integer> launched = new ArrayList<Integer>();

	public void launch(int what) throws FeatureNotSupportException {
		launched.add(what);
	}
}
