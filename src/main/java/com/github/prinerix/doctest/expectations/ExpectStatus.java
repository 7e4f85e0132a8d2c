package com.github.prinerix.doctest.expectations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines a simple expectation against the status code returned by the service call
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExpectStatus {

	/**
	 * 
	 * @return The status you expect this service call to return
	 */
	int value();

	/**
	 * Use human readable text to explain what this test does and why.
	 */
	String message() default "";

}
