/*
 * Exposes one permission name string as a compile-time constant nested under permission.
 */
package com.calvavik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calvavik.pro.permission.C2D_MESSAGE";
    }
}
