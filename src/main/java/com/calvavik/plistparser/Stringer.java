package com.calvavik.plistparser;

import java.io.Serializable;

/**
 * Holds the text builder of a MyString. newBuilder replaces the current builder with an empty one,
 * so each value set starts from nothing.
 */
public class Stringer implements Serializable {
	private static final long		serialVersionUID	= 1L;

	private StringBuilder	builder;

	public Stringer() {
		builder = new StringBuilder();
	}

	public StringBuilder newBuilder() {
		builder = new StringBuilder();
		return builder;
	}

	public StringBuilder getBuilder() {
		return builder;
	}
}
