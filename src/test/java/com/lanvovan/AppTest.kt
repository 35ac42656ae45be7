/*
 * Sets up the Robolectric harness that every test class extends. TestServer starts ApiServer
 * lazily, once per JVM, and publishes its token and base URL as system properties, and the
 * BeforeClass hook forces that start. Tests open screens through launch, which records each
 * controller so that follow, controllerOf and the After hook can find and close them. idleUntil
 * and advance drive the main looper, which is where replies and the app's delayed runnables run.
 */
package com.lanvovan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.lanvovan.stub.ApiServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.UUID

/** Starts the server stand-in once per JVM and points the app at it before ServiceHelper is first made. */
object TestServer {
    val server: ApiServer by lazy {
        // Each JVM run gets a fresh random token. Its property is set before the server starts and
        // the base URL right after, both inside the one lazy evaluation.
        val token = UUID.randomUUID().toString()
        System.setProperty("lanvovan.token", token)
        ApiServer.start(token).also { System.setProperty("lanvovan.server", it.baseUrl()) }
    }
}

/** The harness every test runs on: the server stand-in, and the main looper idled while replies arrive. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /**
         * Reading the lazy property is enough to start the server before any test of the class
         * runs.
         */
        @BeforeClass @JvmStatic fun startServer() { TestServer.server }
    }

    val server get() = TestServer.server

    /** Material's SnackbarManager is a static singleton: a Snackbar left current by an earlier test would queue the next. */
    @Before fun freshSnackbars() = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        .getDeclaredField("snackbarManager").run { isAccessible = true; set(null, null) }

    /**
     * Retrofit answers on the main looper: idle it until [done] holds, for at most about 20 s, then a little
     * longer, so that a reply whose effect on the server [done] saw reaches the app too.
     */
    fun idleUntil(what: String = "condition", done: () -> Boolean) {
        // 1000 rounds of about 20 ms make the 20 s ceiling. Sleeping between idles lets network
        // threads post their replies, which the next idle then runs.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Once done() holds, five more idles 20 ms apart, about 100 ms in all, run before
            // returning.
            if (done()) return repeat(5) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Lets the main looper's clock run, for the app's delayed runnables. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val launched = ArrayList<ActivityController<*>>()

    /**
     * setup() takes the activity through create, start and resume. The looper is idled afterwards
     * so that work those callbacks posted runs before the test sees the activity.
     */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { launched.add(it) }.setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }

    /** The controller of an activity that [launch] started, to move it through its lifecycle. */
    fun controllerOf(activity: Activity) = launched.first { it.get() === activity }

    /** Destroys what a test launched, so no receiver or activity of it lives on into the next test. */
    @After fun closeLaunched() = launched.asReversed().forEach { it.close() }

    /** Follows the intent that [from] started into a running activity of the type it names. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // nextStartedActivity removes the recorded intent, so a second follow from the same
        // activity needs a new start.
        val next = shadowOf(from).nextStartedActivity ?: error("nothing started from ${from.javaClass.simpleName}")
        if (next.component?.className != type.name) error("started ${next.component?.className}, not ${type.name}")
        return launch(type, next)
    }

    /** Draws the window into a PNG, as a person would see it. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        // A window that has not been laid out has zero width or height. Coercing both to at least
        // 1 keeps createBitmap from rejecting it.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val out = File("target/screenshots/$name.png")
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
