/*
 * Holds the custom permission name used for JPush messages.
 */
package com.mellavex.esenface;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.mellavex.esenface.permission.JPUSH_MESSAGE";
    }
}
