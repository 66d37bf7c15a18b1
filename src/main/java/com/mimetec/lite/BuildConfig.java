package com.mimetec.lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
