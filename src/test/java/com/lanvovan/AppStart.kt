/*
 * Runs the app once from its launcher screen: Splash is launched, the main looper is idled until
 * the shared AppDataHandler holds the first feed page, and Splash's delayed runnables are let run.
 * The intent Splash started is then followed into DashboardActivity, whose visible texts are
 * printed and whose window is drawn to a PNG once its feed list has rows.
 */
package com.lanvovan

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test

/**
 * The start command (README): the server stand-in on loopback, the manifest's launcher activity under Robolectric,
 * Splash followed to the dashboard, whose texts are printed and whose window is saved as a PNG.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val splash = launch(SplashActivity::class.java)
        idleUntil("the first feed page") { com.lanvovan.model.AppDataHandler.instance!!.mediaList.isNotEmpty() }
        advance(3000)
        val dashboard = follow(splash, DashboardActivity::class.java)
        idleUntil("the feed rows") { dashboard.findViewById<View>(R.id.recyclerMediaList)?.let { (it as ViewGroup).childCount > 0 } == true }
        println("== ${dashboard.javaClass.simpleName} shows:")
        printTexts(dashboard.window.decorView)
        println("== PNG: ${screenshot(dashboard, "dashboard").absolutePath}")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        // getGlobalVisibleRect is false for a text that is clipped or scrolled fully off screen,
        // so only the texts a person could see are printed.
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
