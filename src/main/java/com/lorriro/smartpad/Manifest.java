package com.lorriro.smartpad;

/**
 * Auto generated stub of Manifest class that contains static Strings with permissions used by the application.
 */
public final class Manifest {
    /**
     * Permission name for C2D messaging, scoped by the application package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorriro.smartpad.C2D_MESSAGE";
    }
}
