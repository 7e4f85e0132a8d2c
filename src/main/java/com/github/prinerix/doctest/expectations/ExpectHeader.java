package com.github.prinerix.doctest.expectations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Definition of an expected value for a specific header
 */
@Retention(RetentionPolicy.RUNTIME)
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
