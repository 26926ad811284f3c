/*
 * Marks a public method as the handler of one exact path; it is kept at run time because
 * Dispatcher reads it by reflection.
 */
package com.privolix.server;

import com.privolix.server.m.ContentType;
import com.privolix.server.m.HttpMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Route {
	String value();

	boolean conn();

	boolean mdb();

	HttpMethod m();

	ContentType type();
}
