package com.weldelor.net.restapi;

import com.weldelor.util.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Features:
 *  - generic Rest API wrappers for client-server communication over HTTP
 */
public class RestApi implements ThreadFactory {

	// Logger
	private static final Logger logger = Logger.getLogger(RestApi.class);

	// Internal
	private static final Map<String, RestApi> apis = new HashMap<String, RestApi>();
	/**
	 * Each instance registers itself in apis under its base url and is never removed. RestCall
	 * finds its api through getApi.
	 */
	private String baseUrl;
	private ExecutorService service;
	private String credentials;
	private int concurrency, defaultTimeout;

	/**
	 * Return a api by its baseUrl
	 * @param url
	 * @return The <code>RestApi</code>
	 */
	public static RestApi getApi(String url) {
		// Returns the first registered base url that prefixes url. If several match, HashMap
		// iteration order decides. Null if none matches, which RestCall turns into a
		// RuntimeException.
		synchronized(apis) {
			for(String baseUrl : apis.keySet()) {
				if(url.startsWith(baseUrl)) return apis.get(baseUrl);
			}
		}
		return null;
	}

	/**
	 * Builds a url with given parameters
	 * @param url
	 * @param params
	 * @return The url
	 */
	public static String buildUrl(String url, Map<String, Object> params) {

		// Handle nulls
		if(params == null || params.isEmpty()) return url;

		// Fix
		char delim = url.indexOf("?") >= 0 ? '&' : '?';

		// Copy params
		for(String key : params.keySet()) {
			// Null or empty keys are skipped with a warning. delim is left unchanged, so the next
			// key still gets the right separator.
			if(key == null || key.length() <= 0) {
				logger.warn("Unable to add empty key to url " + url);
				continue;
			}
			Object value = params.get(key);

			// Append
			try {
				url += delim + key;
				// Only values are URL-encoded (UTF-8); keys are appended as given.
				if(value != null) url += "=" + URLEncoder.encode(value.toString(), "UTF-8");
			} catch(UnsupportedEncodingException ex) {}

			// Fix
			delim = '&';
		}
		return url;
	}

	/**
	 * Builds a url with given parameters
	 * @param url
	 * @param params
	 * @return The url
	 */
	public static String buildUrl(String url, Object... params) {

		// Handle nulls
		if(params == null || params.length == 0) return url;

		// Fix
		char delim = url.indexOf("?") >= 0 ? '&' : '?';

		// Copy params
		for(int i = 0; i < params.length; i += 2) {
			String key = params[i].toString();
			if(key.length() <= 0) {
				logger.warn("Unable to add empty key to url " + url);
				continue;
			}
			Object value = params.length > i + 1 ? params[i+1] : null;

			// Append
			try {
				url += delim + key;
				if(value != null) url += "=" + URLEncoder.encode(value.toString(), "UTF-8");
			} catch(UnsupportedEncodingException ex) {}

			// Fix
			delim = '&';
		}
		return url;
	}

	// Internal
	private String version = null, remote_address = null;
	/**
	 * Used only to number worker thread names.
	 */
	private AtomicInteger threadId = new AtomicInteger();

	/**
	 * RestApi constructor
	 * @param baseUrl
	 * @param concurrency Number of concurrent workers
	 * @param defaultTimeout Number of millis to wait for a connection
	 * @param credentials If not null, is added to the request urls
	 */
	public RestApi(String baseUrl, int concurrency, int defaultTimeout, String credentials) {
		this.baseUrl = baseUrl;
		this.concurrency = concurrency;
		// The pool is fixed at concurrency threads, so at most that many calls run at once and the
		// rest queue. concurrency must be at least 1. Passing this as the factory names the
		// workers.
		this.service = Executors.newFixedThreadPool(this.concurrency, this);
		this.defaultTimeout = defaultTimeout;
		// If not null or empty, credentials are appended to every prepared url as
		// api:credentials=..., the exact parameter that RestCall.getLoggableUrl masks.
		this.credentials = credentials;
		// Registering replaces any earlier api with the same base url.
		synchronized(apis) { apis.put(baseUrl, this); }
		logger.info("Initialized RestApi for " + baseUrl + " (concurrency=" + concurrency + ")");
	}

	/**
	 * Create a new thread
	 * @param r
	 * @return The thread
	 */
	public Thread newThread (Runnable r) {
		Thread t = new Thread(r);
		// Idle workers must not keep the program alive.
		t.setDaemon(true);
		// Names run "vm RestApi worker #1", "#2" and so on across this api's pool.
		t.setName("vm RestApi worker #" + threadId.incrementAndGet());
		return t;
	}

	/**
	 * Return the base url
	 * @return The base url
	 */
	public String getBaseUrl() { return baseUrl; }

	/**
	 * Return the server version
	 * @return The version
	 */
	public String getVersion() { return version; }

	/**
	 * Return the remote address reported by the server
	 * @return The remote address
	 */
	public String getRemoteAddress() { return remote_address; }

	/**
	 * Return the default timeout in millis
	 * @return The timeout
	 */
	public int getDefaultTimeout() { return defaultTimeout; }

	/**
	 * Return the credentials
	 * @return The credentials
	 */
	public String getCredentials() { return credentials; }

	/**
	 * Adds given credentials to a url
	 * @param url
	 * @return The url
	 */
	private String addCredentials(String url) {

		// No credentials -> nothing to add
		if(credentials == null || "".equals(credentials)) return url;

		// Try add
		try {

			// Fix
			url += url.indexOf("?") >= 0 ? "&" : "?";

			// Add
			return url + "api:credentials=" + URLEncoder.encode(credentials, "UTF-8");

		} catch(UnsupportedEncodingException ex) {
			// UTF-8 is always supported by Java, so this path does not run in practice. The url
			// would then be returned without credentials.
			logger.error("Unable to add credentials: " + ex);
		}

		// Return
		return url;
	}

	/**
	 * Submits a call to the execution queue
	 * @param call
	 */
	public void execute(RestCall call) { service.execute(call); }

	/**
	 * Checks if the RestApi is available
	 * @return Whether or not the RestApi is available
	 */
	public boolean isAvailable() {

		// Reset
		version = remote_address = null;

		// Ping
		RestObserver ro = new RestObserver() {

			@SuppressWarnings("unchecked")
			public void onRestResult(RestCall call, Object data) {
				// The api counts as available only if the reply is a JSON object with a non-null
				// version. ip is optional and is stored as text.
				if(data instanceof Map) {
					Map<String, Object> rData = (Map<String, Object>)data;
					if(!rData.containsKey("version") || rData.get("version") == null) logger.error("RestApi is not available at " + call.getLoggableUrl() + ": Server did not send a version");
					else {
						version = rData.get("version").toString();
						if(rData.containsKey("ip")) remote_address = "" + rData.get("ip");
					}
				} else logger.error("RestApi is not available at " + call.getLoggableUrl() + ": Received invalid data of type " + data.getClass().getName() + ": " + data);
			}

			// message is an error string (from the server or "httperror") or the exception caught
			// in RestCall.run.
			public void onRestError(RestCall call, Object message, Map<String, Object> info) {
				if(message instanceof String) logger.error("RestApi is not available at " + call.getLoggableUrl() + ": Error '" + message + "'");
				else logger.error("RestApi is not available at " + call.getLoggableUrl() + ": " + message, (Exception)message);
			}

		};
		// Pings the base url itself, with credentials added like any other call.
		RestCall call = prepareGet(baseUrl, ro);
		// run() is called directly rather than queued, so the observer has finished before version
		// is checked below.
		call.run();

		// Determine result
		if(version != null) {
			logger.info("RestApi at " + baseUrl + " is available (version=" + version + ")");
			return true;
		}
		return false;
	}

	/**
	 * Prepares a get call
	 * @param url
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public RestCall prepareGet(String url, List<RestObserver> observers) {
		// Credentials are added before RestCall looks up its api. The url must start with a
		// registered base url or the constructor throws.
		return new RestCall("GET", addCredentials(url), null, observers);
	}

	/**
	 * Prepares a get call
	 * @param url
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public RestCall prepareGet(String url, RestObserver observer) {
		// A null observer gives a null list. The call still runs, but its result goes nowhere.
		List<RestObserver> observers = null;
		if(observer != null) {
			observers = new LinkedList<RestObserver>();
			observers.add(observer);
		}
		return prepareGet(url, observers);
	}

	/**
	 * Execute a get call
	 * @param url
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public void get(String url, List<RestObserver> observers) {
		// Returns at once; the call is queued on this api's pool.
		prepareGet(url, observers).execute();
	}

	/**
	 * Execute a get call
	 * @param url
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public void get(String url, RestObserver observer) {
		prepareGet(url, observer).execute();
	}

	/**
	 * Prepares a post call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public RestCall preparePost(String url, Map<String, Object> data, List<RestObserver> observers) {
		// RestCall serialises data to JSON only when it is non-null.
		return new RestCall("POST", addCredentials(url), data, observers);
	}

	/**
	 * Prepares a post call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public RestCall preparePost(String url, Map<String, Object> data, RestObserver observer) {
		List<RestObserver> observers = null;
		if(observer != null) {
			observers = new LinkedList<RestObserver>();
			observers.add(observer);
		}
		return preparePost(url, data, observers);
	}

	/**
	 * Execute a post call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observers
	 */
	public void post(String url, Map<String, Object> data, List<RestObserver> observers) {
		preparePost(url, data, observers).execute();
	}

	/**
	 * Execute a post call
	 * @param url
	 * @param data Optional postdata (can be null)
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public void post(String url, Map<String, Object> data, RestObserver observer) {
		preparePost(url, data, observer).execute();
	}

	/**
	 * Prepares a put call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public RestCall preparePut(String url, Map<String, Object> data, List<RestObserver> observers) {
		return new RestCall("PUT", addCredentials(url), data, observers);
	}

	/**
	 * Prepares a put call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public RestCall preparePut(String url, Map<String, Object> data, RestObserver observer) {
		List<RestObserver> observers = null;
		if(observer != null) {
			observers = new LinkedList<RestObserver>();
			observers.add(observer);
		}
		return preparePut(url, data, observers);
	}

	/**
	 * Execute a put call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public void put(String url, Map<String, Object> data, List<RestObserver> observers) {
		preparePut(url, data, observers).execute();
	}

	/**
	 * Execute a put call
	 * @param url
	 * @param data Optional data (can be null)
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public void put(String url, Map<String, Object> data, RestObserver observer) {
		preparePut(url, data, observer).execute();
	}

	/**
	 * Prepares a delete call
	 * @param url
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public RestCall prepareDelete(String url, List<RestObserver> observers) {
		return new RestCall("DELETE", addCredentials(url), null, observers);
	}

	/**
	 * Prepares a delete call
	 * @param url
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public RestCall prepareDelete(String url, RestObserver observer) {
		List<RestObserver> observers = null;
		if(observer != null) {
			observers = new LinkedList<RestObserver>();
			observers.add(observer);
		}
		return prepareDelete(url, observers);
	}

	/**
	 * Execute a delete call
	 * @param url
	 * @param observers If null, then a worker thread will be wasted...
	 */
	public void delete(String url, List<RestObserver> observers) {
		prepareDelete(url, observers).execute();
	}

	/**
	 * Execute a delete call
	 * @param url
	 * @param observer If null, then a worker thread will be wasted...
	 */
	public void delete(String url, RestObserver observer) {
		prepareDelete(url, observer).execute();
	}

}
