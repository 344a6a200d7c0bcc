/*
 * Parses comma-separated name:value pairs into a map when constructed, then returns values by
 * name; pieces without a colon are logged and skipped.
 */
package com.app.engine.util;

import android.util.Log;

import java.util.HashMap;

public final class Configuration2 {
	public Configuration2(String strConfigure) {
		if (strConfigure != null && strConfigure.length() > 0) {
			String[] args = strConfigure.split(",");
			for (int i = 0; i < args.length; i++) {
				int index = args[i].indexOf(":");
				if (index != -1) {
					String name = args[i].substring(0, index).trim();
					// Splits at the first colon and trims only the name, so "a: b:c" stores " b:c"
					// under "a"; repeated names overwrite.
					String value = args[i].substring(index + 1);
					values.put(name, value);

					String logEvent = name + ":" + value;
				} else {
					Log.w("Configuration", "Unkown args for configuration." + args[i]);
				}
			}
		}
	}

	public final String getArg(String pn) {
		return values.get(pn);
	}

	private HashMap<String, String> values = new HashMap<String, String>();
}
