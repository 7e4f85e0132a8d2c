package com.github.prinerix.doctest.expectations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If multiple headers should be expected,add this annotatation with an array of headers
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExpectHeaders {

	/**
	 * ExpectHeader is not repeatable, so several headers for one method go in this array.
	 */
	ExpectHeader[] value();

}
