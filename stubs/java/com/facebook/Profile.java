// Stand-in for the Facebook SDK's Profile: the signed-in user's public profile (null when signed out).
package com.facebook;

public final class Profile {
    private static Profile current;
    private final String id;

    /**
     * This stub holds the id only; the SDK's Profile also holds names.
     */
    public Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }
}
