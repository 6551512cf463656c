package com.avos.minute;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
