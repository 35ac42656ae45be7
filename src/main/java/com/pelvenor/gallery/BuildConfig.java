package com.pelvenor.gallery;

public final class BuildConfig {

}
