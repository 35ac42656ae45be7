package com.lanvovan;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lanvovan.india.videos";
}
