package com.obmelix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
