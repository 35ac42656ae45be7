/*
 * Checks the report flow. Reasons come either from the server's config or straight from
 * AppDataHandler, and ReportActivity spreads them over two radio groups, with the first group
 * taking the larger half. Submitting posts a report that the server records under reported. The
 * first test reaches the screen from a feed row's share panel and completes a submission after one
 * rejected e-mail. The second test checks the split for several counts and shows that only a
 * malformed address blocks sending, while a blank one does not.
 */
package com.lanvovan

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.model.ReportModel
import com.lanvovan.modelList.ExtraApiList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 15 (report a post from the share panel) and ReportActivity's column split and e-mail rule. */
class ReportTest : AppTest() {
    /**
     * This reads the labels of one radio group's buttons in display order.
     */
    private fun column(report: ReportActivity, id: Int) = report.findViewById<RadioGroup>(id).let { g ->
        (0 until g.childCount).map { (g.getChildAt(it) as RadioButton).text.toString() }
    }

    private fun submit(report: ReportActivity, email: String) {
        report.findViewById<EditText>(R.id.edtContactTitle).setText(email)
        report.findViewById<View>(R.id.cardSubmit).performClick()
    }

    @Test
    fun aReportWithAReasonFromTheServerIsSubmitted() {
        // The list is emptied so the wait below sees the reasons this config call loads.
        AppDataHandler.instance!!.reports = ArrayList()
        ExtraApiList.instance!!.callConfigApi(object : ModelDelegate.LoginApiDelegate {
            override fun onLoginFailed() {}
            override fun onLoginSuccess() {}
        })
        idleUntil("the reasons") { AppDataHandler.instance!!.reports.isNotEmpty() }
        val reasons = serverList("reports")
        val (dashboard, list) = dashboardHome()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerMediaList)
        val media = (rows.adapter as LanvovanMediaListAdapter).mediaList[0].id
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgShare).performClick()
        list.findViewById<View>(R.id.imgReport).performClick()
        val report = follow(dashboard, ReportActivity::class.java)

        // This rounds half up. With 5 reasons, (5 + 1) / 2 = 3 go in the first column and 2 in the
        // second.
        val half = (reasons.size + 1) / 2
        assertEquals(reasons.take(half).map { it.getString("name") }, column(report, R.id.rgpFirst))
        assertEquals(reasons.drop(half).map { it.getString("name") }, column(report, R.id.rgpSecond))
        // The first reason starts checked. Picking one in the second column clears the first
        // group, so only one reason is selected across both.
        assertTrue((report.findViewById<RadioGroup>(R.id.rgpFirst).getChildAt(0) as RadioButton).isChecked)
        report.findViewById<RadioGroup>(R.id.rgpSecond).getChildAt(1).performClick()
        assertEquals(-1, report.findViewById<RadioGroup>(R.id.rgpFirst).checkedRadioButtonId)

        val before = serverList("reported").size
        submit(report, "me@example")
        // A malformed address only shows a warning. The report goes out once a valid address is
        // entered.
        idleUntil("the e-mail warning") { "Email address entered is not valid" in shownTexts(report.window.decorView) }
        report.findViewById<EditText>(R.id.edtMediaTitle).setText("Not my video")
        submit(report, "me@example.com")
        idleUntil("the report") { serverList("reported").size > before && ShadowToast.getTextOfLatestToast() == "Report submitted" }
        val sent = serverList("reported").last()
        // The second column's second button is server reason number half + 1, counting from 0.
        assertEquals(listOf(media, reasons[half + 1].getInt("id"), "Not my video"),
            listOf(sent.getInt("media_id"), sent.getInt("reason_id"), sent.getString("message")))
        assertEquals(before + 1, serverList("reported").size)
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast())
        assertTrue(report.isFinishing)
    }

    @Test
    fun reasonsSplitInTwoColumnsAndOnlyAMalformedEmailBlocksTheReport() {
        var report: ReportActivity? = null
        // Each pair is a reason count and the size of the first column: 1→1, 2→1, 5→3, 6→3, which
        // is (count + 1) / 2.
        for ((count, first) in listOf(1 to 1, 2 to 1, 5 to 3, 6 to 3)) {
            AppDataHandler.instance!!.reports = ArrayList((1..count).map { ReportModel().apply { reportType = it; reason = "Reason $it" } })
            // The activity is launched directly with a media of id 8 in the extra, bypassing the
            // feed.
            report = launch(ReportActivity::class.java, Intent().putExtra(Const.instance.extraLanvovanMediaModel, LanvovanMediaModel().apply { id = 8 }))
            assertEquals((1..first).map { "Reason $it" }, column(report, R.id.rgpFirst))
            assertEquals((first + 1..count).map { "Reason $it" }, column(report, R.id.rgpSecond))
        }
        val before = serverList("reported").size
        // None of these malformed addresses reaches the server.
        for (bad in listOf("me@example", "me@", "@example.com", "me @example.com")) submit(report!!, bad)
        // A blank address is accepted, and this submit sends media 8 with the preselected first
        // reason.
        submit(report!!, "   ")
        idleUntil("the report") { serverList("reported").size > before }
        assertEquals(listOf(8, 1), serverList("reported").last().let { listOf(it.getInt("media_id"), it.getInt("reason_id")) })
        // Exactly one new report shows that the four malformed submits sent nothing.
        assertEquals(before + 1, serverList("reported").size)
    }
}
