package com.github.prinerix.doctest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method-only and not repeatable, so several stores on one method go through DoctestStores.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DoctestStore {

	/**
	 * Which part of the response the value is extracted from.
	 */
	public enum Source {
		COOKIE, HEADER, CONTENT
	}

	/**
	 * The id where to store the result for later usage.
	 */
	String id();

	/**
	 * Extract a value from the response using an XPath (or simple substring extraction)<br/>
	 * Example (simple extraction): Enclose substring in brackets to denote the chunk to extract
	 * Response content: TEXTtoExtractTEXT
	 * Expression: TEXT(toExtract)TEXT
	 * Results into: toExtract
	 * Example (xpath): A XPath like selection using the content source
	 * Response content: <div id="someDiv">Content</div>
	 * Expression: //div[@id='someDiv']
	 * Results into: Content
	 */
	String expression() default "";

	/**
	 * Without an explicit source, the value is read from a response header.
	 */
	Source source() default Source.HEADER;

}
