/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.pelsaza.m4story;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelsaza.m4story.permission.C2D_MESSAGE";
    }
}
