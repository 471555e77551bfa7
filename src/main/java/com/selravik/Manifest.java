/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.selravik;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.selravik.permission.C2D_MESSAGE";
    }
}
