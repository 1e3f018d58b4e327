/*
 * Typed getter and setter for simple plist values, plus a setter taking text.
 */
package com.calvavik.plistparser;

public interface IPListSimpleObject<E> {
    public E getValue ();

    public void setValue (E value);

    public void setValue (String value);
}
