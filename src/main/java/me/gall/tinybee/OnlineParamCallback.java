package me.gall.tinybee;

import java.util.Map;

/**
 * Receives the live parameters, fresh from the server or the ones stored last.
 */
public interface OnlineParamCallback {

	/**
	 * params maps each parameter name to its value as text.
	 */
	void requestComplete(Map<String, String> params);
}
