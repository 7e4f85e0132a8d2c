/*
 * Turns raw response bytes into an object of the requested type.
 */
package com.github.prinerix.doctest;

public interface ResponseDeserializer {

	Object deserialize(byte[] content, Class<?> responseType) throws Exception;

}
