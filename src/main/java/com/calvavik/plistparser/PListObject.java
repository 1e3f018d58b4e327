/*
 * Base for plist values that records their PListObjectType. Subclass constructors set it, and it
 * stays null until set.
 */
package com.calvavik.plistparser;

import java.io.Serializable;

public class PListObject implements Cloneable, Serializable
{
    private static final long serialVersionUID = -5258056855425643835L;

    private PListObjectType type;

    public PListObjectType getType ()
    {
        return type;
    }

    public void setType (PListObjectType type)
    {
        this.type = type;
    }
}
