/*
 * Implements the player's media interface over a single ExoPlayer. prepare builds a player bound
 * to the view's texture and URL, start and pause switch playWhenReady, and release frees the
 * player and forgets it.
 */
package com.lanvovan.utils

import cn.jzvd.JZMediaInterface
import cn.jzvd.Jzvd
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

/**
 * The video player's media interface, playing through ExoPlayer. One ExoPlayer at a time: prepare
 * releases the previous one.
 */
class JZExoPlayer : JZMediaInterface() {
    private var player: ExoPlayer? = null

    override fun prepare(jzvd: Jzvd) {
        release()
        player = ExoPlayer.Builder(jzvd.context.applicationContext).build().apply {
            setVideoTextureView(jzvd.textureView)
            setMediaItem(MediaItem.fromUri(jzvd.url))
            prepare()
        }
    }

    override fun start() {
        player?.playWhenReady = true
    }

    override fun pause() {
        player?.playWhenReady = false
    }

    /**
     * This reports the wish to play rather than running frames, so it stays true while the player
     * buffers.
     */
    override fun isPlaying(): Boolean = player?.playWhenReady == true

    override fun release() {
        player?.release()
        player = null
    }
}
