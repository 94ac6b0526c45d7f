package com.weldelor.net.restapi;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Features:
 *  - generic Rest API wrappers for client-server communication over HTTP
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Rest {

	/**
	 * Define the url that is being accessed
	 */
	String url();

	/**
	 * Define the primary launch method
	 */
	String primary();





}
