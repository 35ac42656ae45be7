/*
 * Tests two components in isolation. The first queues tagged and untagged BackgroundExecutor tasks
 * whose bodies record the order they finish in and how many "thumbs" tasks run at once; a latch
 * makes one task wait for a task of another tag. The second drives the SurfaceView callbacks of
 * CustomPlayer by hand under ShadowMediaPlayer. It reads the player's private MediaPlayer through
 * reflection across a surface loss and return.
 */
package com.lanvovan

import android.media.MediaPlayer
import android.view.SurfaceView
import com.lanvovan.curstomPlayer.CustomPlayer
import com.lanvovan.thumbSelection.BackgroundExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class ComponentsTest : AppTest() {

    /** Job 22: tasks of one tag run one at a time in order, each no earlier than its delay; other tags and untagged tasks run alongside. */
    @Test
    fun backgroundExecutorRunsOneTaskAtATimePerTag() {
        val order = Collections.synchronizedList(ArrayList<String>())
        val running = AtomicInteger()
        val most = AtomicInteger()
        val otherStarted = CountDownLatch(1)
        var otherRanAlongside = false
        // 6 is every task queued below: a1 to a4, b1 and c1.
        val done = CountDownLatch(6)
        // Each task records its name and counts down done in finally, so a body that throws still
        // completes the count.
        fun task(name: String, tag: String?, delay: Long = 0, body: () -> Unit) = object : BackgroundExecutor.Task(name, delay, tag) {
            override fun doInBackground() {
                try { body() } finally { order.add(name); done.countDown() }
            }
        }
        fun serial(name: String, wait: Boolean) = task(name, "thumbs") {
            // most keeps the highest number of thumbs tasks seen running together. The assertion
            // requires it to stay 1.
            most.accumulateAndGet(running.incrementAndGet(), ::maxOf)
            // a1 blocks until b1 has started, for at most 5 s, and the result is true only if b1
            // ran while a1 held the thumbs tag. a2 and a3 sleep 30 ms, long enough to overlap if
            // the tag allowed it.
            if (wait) otherRanAlongside = otherStarted.await(5, TimeUnit.SECONDS) else Thread.sleep(30)
            running.decrementAndGet()
        }
        BackgroundExecutor.execute(serial("a1", true))
        BackgroundExecutor.execute(serial("a2", false))
        BackgroundExecutor.execute(serial("a3", false))
        // queuedAt is read just before a4 is queued, so the 700 ms check counts from queuing even
        // though a4 also waits behind a1 to a3.
        val queuedAt = System.currentTimeMillis()
        var delayedStart = 0L
        BackgroundExecutor.execute(task("a4", "thumbs", 700) { delayedStart = System.currentTimeMillis() })
        BackgroundExecutor.execute(task("b1", "other") { otherStarted.countDown() })
        BackgroundExecutor.execute(task("c1", null) {})
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("a1", "a2", "a3", "a4"), order.filter { it.startsWith("a") })
        assertTrue(delayedStart - queuedAt >= 700)  // a queued task keeps its own delay
        assertEquals(1, most.get())
        assertTrue(otherRanAlongside)  // b1 ran while a1 waited for it
    }

    /** Job 22: CustomPlayer prepares a video file on its surface once the surface exists, paused, looping; seeks; releases. */
    @Test
    fun customPlayerPlaysAFileInItsSurface() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // ShadowMediaPlayer learns a 4000 ms duration for this path with no preparation delay, so
        // preparing the 64 zero bytes succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(4000, 0))
        val view = CustomPlayer(context)
        var created = 0
        val listener = object : CustomPlayer.SurfaceCreatedListerner {
            override fun onSurfaceCreated() {
                created++
                view.setVideoPath(file.path, false)
                view.prepareVideo()
            }
        }
        view.setOnSerfaceCreatedLister(listener)
        // Creating the view does not call the listener. The listener is called only once a surface
        // exists.
        assertEquals(0, created)
        val holder = shadowOf(view.findViewById<SurfaceView>(R.id.playerView)).fakeSurfaceHolder
        // toList copies the callbacks, so a callback that changes the holder's list while it runs
        // does not break the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }  // the window shows the surface
        idleUntil("prepared") { created == 1 }
        // Reflection reads whichever MediaPlayer the view holds at the time. The instance changes
        // after the surface comes back.
        val field = CustomPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        val first = field.get(view) as MediaPlayer
        idleUntil("first frame") { shadowOf(first).state == ShadowMediaPlayer.State.PAUSED }
        // The surface goes (the app in the background) and comes back: its player is released, a new one prepared.
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        // END is the shadow's state for a released player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val player = field.get(view) as MediaPlayer
        idleUntil("first frame again") { created == 2 && shadowOf(player).state == ShadowMediaPlayer.State.PAUSED }
        assertEquals(DataSource.toDataSource(file.path), shadowOf(player).dataSource)
        assertTrue(player.isLooping)
        view.seekTo(1500)
        // The position is polled rather than read once after seekTo.
        idleUntil("seek") { player.currentPosition == 1500 }
        view.release()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }
}
