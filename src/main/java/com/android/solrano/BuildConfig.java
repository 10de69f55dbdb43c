package com.android.solrano;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
