/*
 * Holds a plist integer tagged with the INTEGER type. The string setter trims the text and parses
 * it as decimal, so " 42 " becomes 42. Null text throws NullPointerException, and non-numeric text
 * throws NumberFormatException.
 */
package com.calvavik.plistparser;

public class Integer extends PListObject implements IPListSimpleObject<java.lang.Integer>
{
    private static final long serialVersionUID = -5952071046933925529L;

    protected java.lang.Integer intgr;

    public Integer ()
    {
        super ();

        setType (PListObjectType.INTEGER);
    }

    @Override
    public java.lang.Integer getValue ()
    {
        return intgr;
    }

    @Override
    public void setValue (java.lang.Integer value)
    {
        this.intgr = value;
    }

    @Override
    public void setValue (String value)
    {
        this.intgr = java.lang.Integer.parseInt (value.trim ());
    }
}
