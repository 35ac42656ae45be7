package com.lanvovan.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Serializable: on writing, user is written too, so a non-null UserModel must also be Serializable
 * or writing fails.
 */
public final class ReplyModel implements Serializable {

    private int replyId;

    private int parentId;

    @Nullable
    private String content;

    private int likeCount;

    /**
     * Kept as the raw string; it is never parsed here.
     */
    @Nullable
    private String createdAt;

    @Nullable
    private UserModel user;

    /**
     * selected and position are list state that starts at false and 0.
     */
    private boolean selected;

    private int position;

    public final int getPosition() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setUser(@Nullable UserModel user) {
        this.user = user;
    }

    public final void setCreatedAt(@Nullable String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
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

    public final void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public final int getLikeCount() {
        return this.likeCount;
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

    public final boolean isSelected() {
        return this.selected;
    }
}
