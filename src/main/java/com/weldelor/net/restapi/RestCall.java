package com.weldelor.net.restapi;

import com.weldelor.util.TimerUtil;
import com.weldelor.util.logger.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * Features:
 *  - generic Rest API wrappers for client-server communication over HTTP
 */
public class RestCall implements Runnable {

	// Logger
	private static Logger logger = Logger.getLogger(RestCall.class);

	// Internal
	private RestApi api;
	private String requestMethod;
	private String requestUrl;
	private Object requestData;
	private int requestTimeout;
	/**
	 * responseData is set only after a 200 reply parses as JSON, including replies that carry an
	 * error key.
	 */
	private Object responseData = null;
	private List<RestObserver> observers = null;

	/**
	 * RestCall constructor
	 * @param requestMethod
	 * @param requestUrl
	 * @param requestData null, if not used
	 * @param observers
	 */
	public RestCall(String requestMethod, String requestUrl, Object requestData, List<RestObserver> observers) {

		// Api
		this.api = RestApi.getApi(requestUrl);
		// A call can be built only for a url under a registered base url.
		if(api == null) throw new RuntimeException("There is no RestApi defined for " + requestUrl);

		// Fix
		this.requestMethod = requestMethod.toUpperCase();
		this.requestUrl = requestUrl;
		this.requestData = requestData;
		// Starts at the api's default. setRequestTimeout must be called before run to take effect.
		this.requestTimeout = this.api.getDefaultTimeout();
		this.observers = observers;
	}

	/**
	 * Set the request timeout
	 * @param timeout
	 */
	public void setRequestTimeout(int timeout) {
		this.requestTimeout = timeout;
	}

	/**
	 * Return the request method of this call
	 * @return The request method
	 */
	public String getRequestMethod() { return requestMethod; }

	/**
	 * Return the request url of this call
	 * @return The request url
	 */
	public String getRequestUrl() { return requestUrl; }

	/**
	 * Return the request url with the credentials masked, for logging
	 * @return The masked request url
	 */
	String getLoggableUrl() { return requestUrl.replaceAll("api:credentials=[^&]*", "api:credentials=***"); }

	/**
	 * Return the request data of this call
	 * @return The request data (can be null)
	 */
	public Object getRequestData() { return requestData; }

	/**
	 * Return the response data
	 * @return The response data (can be null)
	 */
	public Object getResponseData() { return responseData; }

	/**
	 * Execute method
	 */
	@SuppressWarnings("unchecked")
	public void run() {
		try {

			//API Call
			URL url = new URL(requestUrl);
			HttpURLConnection con = (HttpURLConnection)url.openConnection();

			//configure connection
			con.setRequestMethod(requestMethod);
			con.setConnectTimeout(requestTimeout);

			//initialize post-data
			String content = requestData != null ? JSONValue.toJSONString(requestData) : null;
			if(content != null) {
				// doOutput must be set before connect() so the body can be written after
				// connecting.
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				con.setRequestProperty("Content-Length", "" + content.getBytes(StandardCharsets.UTF_8).length);
				con.setRequestProperty("User-Agent", "RestApi");
			}

			//connect
			long connectAt = TimerUtil.reliableMs();
			con.connect();

			//configure read timeout
			int readTimeout = requestTimeout - (int)(TimerUtil.reliableMs() - connectAt);
			// requestTimeout covers connect and read together: 5000 ms with a 1200 ms connect
			// leaves a 3800 ms read timeout. If connecting used it all, the call is requeued on
			// the pool instead.
			if(readTimeout <= 0) {
				//timeout -> just execute again
				logger.info(this + " timed out: Executing again...");
				api.execute(this);
				return;
			}
			con.setReadTimeout(readTimeout);

			//send post-data
			if(content != null) {
				OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
				out.write(content);
				out.flush();
			}

			//check response code
			if(con.getResponseCode() == 200) {

				//read response
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
				// The whole body is read as text before parsing; the read timeout applies to each
				// read.
				StringBuilder strdata = new StringBuilder(); char cbuf[] = new char[1024];
				int n;
				while((n = in.read(cbuf)) >= 0) strdata.append(cbuf, 0, n);
				in.close();
				con.disconnect();

				//convert to object
				Object result = null;
				// A body that is not valid JSON goes to onRestError with the exception and the raw
				// text under "strdata". responseData stays null.
				try { result = JSONValue.parseWithException(strdata.toString()); }
				catch(Exception ex) {
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("strdata", strdata.toString());
					if(observers != null && !observers.isEmpty()) for(RestObserver observer : observers) observer.onRestError(this, ex, info);
					return;
				}

				//init response
				responseData = result;

				//check for error
				if(result instanceof Map) {
					Map mapResult = (Map)result;
					// A JSON object with an "error" key counts as a failure even on HTTP 200. Its
					// "info" value, possibly null, is passed on as the info map.
					if(mapResult.containsKey("error")) {
						if(observers != null && !observers.isEmpty()) for(RestObserver observer : observers) observer.onRestError(this, mapResult.get("error").toString(), (Map)mapResult.get("info"));
						return;
					}
				}

				//no error -> just pass the result
				if(observers != null && !observers.isEmpty()) for(RestObserver observer : observers) observer.onRestResult(this, result);
				return;

			}
			// Any status other than 200, including other 2xx codes, is reported as the string
			// "httperror" with null info.
			logger.warn("Invalid HTTP response code received from " + getLoggableUrl() + ": " + con.getResponseCode());
			if(observers != null && !observers.isEmpty()) for(RestObserver observer : observers) observer.onRestError(this, "httperror", null);
		} catch(Exception ex) {
			// Connection and stream failures reach observers as the exception itself. With no
			// observers they are dropped without a log entry.
			if(observers != null && !observers.isEmpty()) for(RestObserver observer : observers) observer.onRestError(this, ex, null);
		}
	}

	/**
	 * Executes the call in respect to the internal concurrency value of the <code>RestApi</code> of this instance
	 */
	public void execute() {
		// run() then executes on a pool worker, and observers are called on that thread.
		api.execute(this);
	}

	/**
	 * Return a string representation of this call
	 * @return The string representation
	 */
	public String toString() {
		// Uses the masked url, so this is fit for log messages.
		String data = requestData == null ? "empty" : "non empty";
		return "RestCall(" + requestMethod + " " + getLoggableUrl() + " " + data + ")";
	}

}
