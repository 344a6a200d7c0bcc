// Stands in for the porting runtime (Briviro): the running activity and the game's info.
package org.briviro.core;

import android.app.Activity;
import android.os.Bundle;

public final class AppManager {

	static BriviroActivity activity;

	/** The manifest's application meta-data. */
	static Bundle gameInfo;

	public static Activity getActivity() {
		return activity;
	}

	public static Bundle getGameInfo() {
		return gameInfo;
	}

	/** Finishes the activity and ends the MIDlet. */
	public static void exit() {
		activity.finish();
		activity.destroyMIDlet();
	}
}
