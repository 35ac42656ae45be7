package com.lanvovan;

public final class BuildConfig {

}
