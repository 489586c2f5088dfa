package com.mellavex.esenface;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
