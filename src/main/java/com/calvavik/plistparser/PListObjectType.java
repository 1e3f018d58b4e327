package com.calvavik.plistparser;

/**
 * The kinds of plist node the parser builds.
 */
public enum PListObjectType {
	DICT, ARRAY, STRING, INTEGER, DATE
}
