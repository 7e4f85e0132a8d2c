package com.github.prinerix.doctest.expectations;

/**
 * Definition of an expected value for a specific header
 */
public @interface ExpectHeader {

	/**
	 * The name of the header
	 */
	String name();

	/**
	 * The expected content for that header
	 */
	String content() default "";

}
