package com.github.prinerix.doctest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Every member has a default, so a bare annotation targets http on localhost with the scheme's
 * default port and root context path.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface DoctestHost {

	/**
	 * @return The host to call
	 */
	String host() default "localhost";

	/**
	 * @return The port to connect to. Use '-1' to use default port depending on which scheme is used (80 for http, 443 for https)
	 * @see #scheme()
	 */
	int port() default -1;

	/**
	 * @return The scheme to use (http or https for example)
	 */
	String scheme() default "http";

	/**
	 * @return The root (context path) for this application
	 */
	String contextPath() default "/";

}
