package com.zenvenor.peer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
