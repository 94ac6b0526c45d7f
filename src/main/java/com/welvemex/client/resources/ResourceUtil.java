package com.welvemex.client.resources;

import com.weldelor.util.logger.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Finds the client's resources, which live under com/welvemex/client/resources/ on the class path.
 */
public class ResourceUtil {

	private static Logger logger = Logger.getLogger(ResourceUtil.class.getName());

	public static final String PATH = "com/welvemex/client/resources/";

	/**
	 * Returns the url of a resource, e.g. "license.txt", or null if there is none.
	 */
	public static URL getURL(String name) {
		return ResourceUtil.class.getClassLoader().getResource(PATH + name);
	}

	/**
	 * Returns the bytes of a resource, or null if it is missing or cannot be read.
	 */
	public static byte[] getData(String name) {
		try (InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(PATH + name)) {
			if (in == null) {
				logger.warn("Resource not found: " + name);
				return null;
			}
			return in.readAllBytes();
		} catch (Exception ex) {
			logger.warn("Unable to read resource " + name, ex);
			return null;
		}
	}
}
