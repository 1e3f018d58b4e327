/*
 * Declares the width and height divisors that each quality level supplies.
 */
package com.calvavik.frames;

public interface RenderingQuality {

    int getWidthDivider();
    
    int getHeightDivider();
}
