package com.weldelor.net.restapi;

import java.util.Map;

/**
 * Features:
 *  - receives the outcome of a <code>RestCall</code> (on the thread that ran the call)
 */
public interface RestObserver {

	/**
	 * Called with the parsed JSON reply (a Map, List, String, Number, Boolean or null)
	 * @param call
	 * @param data
	 */
	public void onRestResult(RestCall call, Object data);

	/**
	 * Called on failure
	 * @param call
	 * @param message The server's "error" value or "httperror" (a String), or the Exception caught
	 * @param info The server's "info" value, {"strdata": body} for a body that is no JSON, or null
	 */
	public void onRestError(RestCall call, Object message, Map<String, Object> info);

}
