package com.lanvotor.app;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Permission that limits GCM message broadcasts to this app's package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanvotor.app.gcm.permission.C2D_MESSAGE";
    }
}
