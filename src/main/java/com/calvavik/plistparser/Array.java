/*
 * The constructor sets the type to ARRAY and starts an empty list. add appends at the end, and get
 * throws for any index outside 0 to size() - 1.
 */
package com.calvavik.plistparser;

import java.util.ArrayList;

/**
 * A plist <array>: its elements in document order.
 */
public class Array extends PListObject {
	private static final long		serialVersionUID	= 1L;

	private ArrayList<PListObject>	list;

	public Array() {
		super();

		setType(PListObjectType.ARRAY);
		list = new ArrayList<PListObject>();
	}

	public void add(PListObject value) {
		list.add(value);
	}

	public PListObject get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}
}
