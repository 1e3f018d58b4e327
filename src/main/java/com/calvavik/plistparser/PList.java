package com.calvavik.plistparser;

/**
 * A parsed plist document: the single element inside its <plist> tag.
 */
public class PList {
	private PListObject	root;

	public PListObject getRootElement() {
		return root;
	}

	public void setRootElement(PListObject root) {
		this.root = root;
	}
}
