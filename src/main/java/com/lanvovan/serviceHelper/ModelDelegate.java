/*
 * Groups the callback interfaces that callers implement to receive results. They cover paged and
 * single API responses, item clicks and upload actions, permission results, generated bitmaps,
 * like changes, login outcome, download progress and item removal.
 */
package com.lanvovan.serviceHelper;

import android.graphics.Bitmap;

import com.lanvovan.model.LanvovanMediaModel;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ModelDelegate {

    public interface ApiDelegate<T> {
        /**
         * Receives one page of items together with the total page count; the list is marked
         * non-null.
         */
        void onSuccess(@NotNull ArrayList<T> items, int totalPages);

        void onError(@NotNull String message);
    }

    public interface ApiSingleDelegate<T> {

        /**
         * Takes the result typed as T, with no non-null marking, unlike the list in ApiDelegate.
         */
        void onSuccess(T data);

        void onError(@NotNull String message);
    }

    public interface ItemClick {
        /**
         * Two overloads: one reports a code with a position and index, the other an event type
         * with the media item itself.
         */
        void onItemClick(int code, int position, int index);

        void onItemClick(int eventType, @NotNull LanvovanMediaModel model);
    }

    public interface ItemUploadClick {
        void onUploadClick(int position);

        void onUploadRemove(int position);
    }

    public interface PermissonDelegate {
        void onPermissionResult();
    }

    public interface BitmateGenrateListerner {
        void onBitmapGenerated(@Nullable Bitmap bitmap);
    }

    public interface LikeDisLikeDelegate {
        void onLikeStatusChanged(int position, int likeStatus, boolean delete);
    }

    public interface LoginApiDelegate {
        void onLoginSuccess();
        void onLoginFailed();
    }

    public interface DownloadDelegate {
        void onProgress(float per, @NotNull LanvovanMediaModel model);
        void onDownloadStatus(boolean status, @NotNull LanvovanMediaModel model);
        /**
         * The output file is marked nullable and comes with the completion flag and the media item
         * it belongs to.
         */
        void onDownloadComplete(boolean complete, @Nullable File outputFile, @NotNull LanvovanMediaModel model);
    }

    public interface ItemRemoved {
        void onItemRemoved();
    }

}
