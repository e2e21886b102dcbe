package com.evvalor.goomanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
