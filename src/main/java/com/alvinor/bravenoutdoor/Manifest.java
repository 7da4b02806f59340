/*
 * Holds one string constant naming a custom permission within this app's package namespace.
 */
package com.alvinor.bravenoutdoor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alvinor.bravenoutdoor.permission.C2D_MESSAGE";
    }
}
