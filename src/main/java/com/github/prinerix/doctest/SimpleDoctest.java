/*
 * Runtime-read request description for a test method: a value, header strings, an HTTP method and
 * a formatter class.
 */
package com.github.prinerix.doctest;

import com.github.prinerix.doctest.formatter.EntityFormatter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimpleDoctest {

	String value();

	String[] header() default {};

	String method() default "GET";

	/**
	 * The default is the EntityFormatter interface itself, not an implementing class.
	 */
	Class<? extends EntityFormatter> formatter() default EntityFormatter.class;

}
