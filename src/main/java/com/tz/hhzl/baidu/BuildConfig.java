package com.tz.hhzl.baidu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
