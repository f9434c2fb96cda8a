package com.talvalor.wetok;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
