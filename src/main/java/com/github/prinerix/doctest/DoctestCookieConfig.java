package com.github.prinerix.doctest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Neither name nor store has a default, so every use must set both.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface DoctestCookieConfig {

	public enum Store {
		/**
		 * Uses the default store (shared) to also retrieve prior set cookies and prepare the request with them.<br/>
		 * The response cookies will be preserved and available to following requests.
		 */
		SHARED,
		/**
		 * Removes all cookies from this request. Further the response cookies won't be available to following requests,
		 * even if those run within the same test method.
		 */
		NEW
	}

	// Identifies the cookie this setting applies to.
	String name();

	Store store();

}
