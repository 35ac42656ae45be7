// Stand-in for PRDownloader's Error: why a download failed.
package com.downloader;

public class Error {
    /**
     * Only the exception is kept; the library's Error separates server failures from connection
     * failures.
     */
    private final Exception cause;

    Error(Exception cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "download error: " + cause;
    }
}
