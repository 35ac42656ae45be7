/*
 * Carries one reply to a media comment: ids for the reply, its parent, the media and the comment,
 * plus text content, a creation time kept as a plain string, the author and a pending flag.
 * Implements Serializable so instances can be written as a whole.
 */
package com.lanvovan.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public final class ReplyModel implements Serializable {

    private int replyId;

    private int parentId;

    @Nullable
    private String content;

    private int mediaId;

    @Nullable
    private String createdAt;

    /**
     * Serializing a ReplyModel that holds a user throws NotSerializableException unless UserModel
     * is itself Serializable.
     */
    @Nullable
    private UserModel user;

    /**
     * pending is list state that starts at false; commentId is the comment replied to.
     */
    private boolean pending;

    /**
     * Defaults to 0 until setCommentId is called, like the other int ids here.
     */
    private int commentId;

    public final int getCommentId() {
        return this.commentId;
    }

    public final void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public final void setUser(@Nullable UserModel user) {
        this.user = user;
    }

    public final void setCreatedAt(@Nullable String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setPending(boolean pending) {
        this.pending = pending;
    }

    @Nullable
    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public final void setContent(@Nullable String content) {
        this.content = content;
    }

    public final int getReplyId() {
        return this.replyId;
    }

    public final void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public final int getMediaId() {
        return this.mediaId;
    }

    public final void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @Nullable
    public final String getContent() {
        return this.content;
    }

    @Nullable
    public final UserModel getUser() {
        return this.user;
    }

    public final boolean isPending() {
        return this.pending;
    }
}
