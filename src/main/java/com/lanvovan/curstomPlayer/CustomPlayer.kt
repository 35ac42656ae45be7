package com.lanvovan.curstomPlayer

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.lanvovan.R
import java.io.IOException

/**
 * Hosts the playerView surface and a MediaPlayer that exists only from surfaceCreated until
 * release, so calls made outside that window do nothing.
 */
class CustomPlayer : FrameLayout, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    private var context: Context? = null

    private var resizeEnabled = true

    private var surfaceHolder: SurfaceHolder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceReady = false
    private var surfaceCreatedListener: SurfaceCreatedListerner? = null

    /**
     * Instantiates a new CustomPlayer view.
     *
     * @param context the context
     */
    constructor(context: Context) : super(context) {
        this.context = context
        initView(context)
    }

    /**
     * Instantiates a new CustomPlayer view.
     *
     * @param context      the context
     * @param attributeSet the attributeset
     */
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        this.context = context
        initView(context)
    }

    /**
     * Instantiates a new CustomPlayer view.
     *
     * @param context      the context
     * @param attributeSet the attributeset
     * @param defStyleAttr the def style attr
     */
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        this.context = context
        initView(context)
    }

    /**
     * Instantiates a new CustomPlayer view.
     *
     * @param context      the context
     * @param attributeSet the attributeset
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    @JvmOverloads
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attributeSet,
        defStyleAttr,
        defStyleRes
    ) {
        this.context = context
        initView(context)
    }

    /**
     * Inflates the layout into this view and registers for surface callbacks; the player is built
     * only when the surface is created.
     */
    private fun initView(context: Context) {
        inflate(context, R.layout.custom_playerview, this)
        val surfaceView = findViewById<SurfaceView>(R.id.playerView)
        surfaceHolder = surfaceView.holder
        surfaceHolder?.addCallback(this)
    }

    /**
     * This methods checks the size of video and adjusts the player accordingly:
     * the surface keeps its width and gets the height matching the video's aspect ratio.
     */
    fun adjustSurfaceSize() {
        if (!resizeEnabled)
            return
        try {
            // If no player exists, the !! throws, the catch logs it and the layout stays
            // unchanged.
            val videoWidth = mediaPlayer!!.videoWidth
            val videoHeight = mediaPlayer!!.videoHeight
            // Example: a 1920x1080 video gives 0.5625, so a 720px-wide view gets height 405.
            val videoProportion = videoHeight.toFloat() / videoWidth.toFloat()

            val surfaceView = findViewById<SurfaceView>(R.id.playerView)
            // Before layout the width is 0, which yields a height of 0.
            val viewWidth = surfaceView.width
            val layoutParams = surfaceView.layoutParams
            layoutParams.width = viewWidth
            layoutParams.height = (viewWidth * videoProportion).toInt()
            surfaceView.layoutParams = layoutParams
        } catch (exp: Exception) {
            exp.printStackTrace()
        }

    }

    /**
     * Set video path.
     *
     * @param videoPath     to load video into player
     * @param resizeSurface whether the surface is resized to the video's aspect ratio
     */
    fun setVideoPath(videoPath: String, resizeSurface: Boolean) {
        // Stored even when no player exists yet, so it applies to the next onPrepared.
        resizeEnabled = resizeSurface
        try {
            // Does nothing before surfaceCreated; an IOException is logged and swallowed.
            mediaPlayer?.setDataSource(videoPath)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Release the player
     */
    fun release() {
        mediaPlayer?.release()
        // Cleared so later calls are no-ops until the next surfaceCreated builds a new player.
        mediaPlayer = null
    }

    /**
     * Seek to the given time
     */
    fun seekTo(time: Int) {
        // Time is in milliseconds, as MediaPlayer.seekTo expects.
        mediaPlayer?.seekTo(time)
    }

    /**
     * Prepare the video to play
     */
    fun prepareVideo() {
        mediaPlayer?.prepare()
        mediaPlayer?.setOnPreparedListener(this)
        mediaPlayer?.isLooping = true
    }

    override fun onPrepared(player: MediaPlayer?) {
        adjustSurfaceSize()
        mediaPlayer?.let {
            // Starts and pauses at once, leaving the video paused after preparing.
            it.start()
            it.pause()
        }
    }

    /**
     * Sets listener for surface create event; it is notified at once
     * if the surface has already been created
     */
    fun setOnSerfaceCreatedLister(surfaceCreatedListerner: SurfaceCreatedListerner) {
        // Only one listener is held; setting another replaces it.
        surfaceCreatedListener = surfaceCreatedListerner

        if (surfaceReady) {
            surfaceCreatedListener?.onSurfaceCreated()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {

    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        // A new player is created on every surface creation and bound to this view's holder.
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setDisplay(surfaceHolder)
        surfaceReady = true
        surfaceCreatedListener?.onSurfaceCreated()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        // The player goes with its surface; the next surfaceCreated builds a new one and tells
        // the listener again.
        release()
        surfaceReady = false
    }

    /**
     * listener for surface creation event
     *
     */
    interface SurfaceCreatedListerner {
        fun onSurfaceCreated()
    }
}
