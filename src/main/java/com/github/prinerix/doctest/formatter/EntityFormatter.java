package com.github.prinerix.doctest.formatter;

import org.apache.http.HttpEntity;

/**
 * Receives both the entity and its bytes, already unzipped where needed, and may throw any
 * exception.
 */
public interface EntityFormatter {

	/**
	 * Formatter for the http response
	 * 
	 * @param httpEntity
	 *            The content as returned by the http call
	 * @param bytes
	 *            The unzipped (if needed) response as a byte array
	 * @return A formatted string representation of the response
	 */
	String format(HttpEntity httpEntity, byte[] bytes) throws Exception;

}
