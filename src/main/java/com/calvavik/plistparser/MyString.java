/*
 * Holds a plist string tagged STRING. setValue appends the text to the builder returned by
 * newBuilder, and getValue returns the text of getBuilder.
 */
package com.calvavik.plistparser;

public class MyString extends PListObject implements IPListSimpleObject<String> {
	private static final long		serialVersionUID	= -8134261357175236382L;

	protected Stringer		str;

	public MyString () {
		super ();
		
		setType (PListObjectType.STRING);
		str = new Stringer ();
	}

	@Override
	public String getValue() {
		return str.getBuilder().toString();
	}

	@Override
	public void setValue(String value) {
		str.newBuilder().append (value);
	}
}
