// Stand-in for PRDownloader's PRDownloaderConfig (not served by a reachable registry). The stand-in
// keeps no download database, so every download starts afresh whatever setDatabaseEnabled says.
package com.downloader;

public class PRDownloaderConfig {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The argument is ignored here; PRDownloader keeps a resume database when this is enabled.
         */
        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig();
        }
    }
}
