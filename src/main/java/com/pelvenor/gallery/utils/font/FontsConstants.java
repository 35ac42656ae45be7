/*
 * Exposes font file names through the INSTANCE singleton. The static block builds each name by
 * joining a shared prefix with a style suffix, so "Muli-" plus "Regular.ttf" gives
 * "Muli-Regular.ttf".
 */
package com.pelvenor.gallery.utils.font;

import org.jetbrains.annotations.NotNull;

public final class FontsConstants {
    private FontsConstants() {
    }

    @NotNull
    private static String regularFontName;
    @NotNull
    private static final String boldFontName;
    @NotNull
    private static String semiBoldFontName;

    @NotNull
    public final String getRegularFontName() {
        return regularFontName;
    }

    @NotNull
    public final String getSemiBoldFontName() {
        return semiBoldFontName;
    }

    static {
        FontsConstants instance = new FontsConstants();
        // Assigning INSTANCE before its declaration compiles because the static block only writes
        // the final field, never reads it.
        INSTANCE = instance;
        regularFontName = "Muli-" + "Regular.ttf";
        boldFontName = "Muli-" + "Bold.ttf";
        semiBoldFontName = "Muli-" + "SemiBold.ttf";
    }

    public static final FontsConstants INSTANCE;
}
