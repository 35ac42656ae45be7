/*
 * Lets the user report a media item: at startup one radio button is built per entry in the shared
 * report list, and the buttons are split across two radio groups that behave as a single choice.
 * Both groups' listeners write the selection into checkedId, which the submit card reads through
 * getCheckedId. The contact email is checked only when something was typed. Once it passes, the
 * media id, report type and description text are sent, and the screen closes when the request
 * succeeds.
 */
package com.lanvovan

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.ExtraApiList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils
import java.util.HashMap

class ReportActivity : AppCompatActivity() {

    /**
     * Media being reported; assigned in onCreate only when the launching intent has extras, and
     * its id is what submit sends.
     */
    private lateinit var lanvovanMediaModel:LanvovanMediaModel

    private lateinit var listernerFor2ndGroup: RadioGroup.OnCheckedChangeListener
    private lateinit var listernerFor1stGroup: RadioGroup.OnCheckedChangeListener
    /**
     * Holds the report type of the selected button, because each button's view id is set to its
     * report type. It is -1 until onCreate preselects the first report, and stays -1 if the report
     * list is empty.
     */
    private var checkedId: Int = -1


    /**
     * Empty text fails before the platform email pattern is tried, and the whole string must match
     * the pattern, not just a part of it.
     */
    fun isValidEmail(target: CharSequence): Boolean {
        return if (TextUtils.isEmpty(target)) {
            false
        } else {
            android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }


    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Looks each view up once and keeps it in a map that is created on first use. A lookup that
     * finds nothing is stored as null, so it is searched again on the next call.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
    fun setCheckedId(id: Int) {
        checkedId = id
    }

    fun getCheckedId(): Int {
        return checkedId
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent.extras!=null){
            lanvovanMediaModel = intent.extras!!.get(Const.instance!!.extraLanvovanMediaModel) as LanvovanMediaModel
        }

        // Builds the buttons in list order and splits them with a rounded half. With 5 reasons,
        // round(2.5f) is 3, so indices 0 to 2 go to the first group and 3 and 4 to the second;
        // with 4 reasons, two go to each.
        for (i in 0 until AppDataHandler.instance!!.reports.size) {
            val radioButton = RadioButton(this)
            radioButton.id = (AppDataHandler.instance!!.reports[i].reportType)
            radioButton.layoutParams = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            radioButton.text = AppDataHandler.instance!!.reports[i].reason
            radioButton.setPadding(0, Utils.instance!!.dpToPx(12), 0, Utils.instance!!.dpToPx(12))
            radioButton.setTextColor(Color.parseColor("#000000"))

            // Disabled buttons get a grey circle and enabled ones a black circle.
            val colorStateList = ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_enabled)
                ), intArrayOf(
                    Color.parseColor("#787878"),
                    Color.parseColor("#000000")
                )
            )

            // buttonTintList exists only from API 21, so older devices keep the default button
            // colour.
            if (Build.VERSION.SDK_INT >= 21) {
                radioButton.buttonTintList = colorStateList
            }
            radioButton.setTextColor(Color.parseColor("#787878"))
            radioButton.setHighlightColor(Color.parseColor("#000000"))
            // The first reason is preselected before any listener is attached, so no callback runs
            // and checkedId is set directly instead.
            if (i == 0) {
                checkedId = AppDataHandler.instance!!.reports[i].reportType
                radioButton.isChecked = true
            }
            // The first half of the reasons goes into the first column, the rest into the second
            if (i < Math.round(AppDataHandler.instance!!.reports.size / 2f)) {
                (findViewCached(R.id.rgpFirst) as RadioGroup).addView(radioButton)
            } else {
                (findViewCached(R.id.rgpSecond) as RadioGroup).addView(radioButton)
            }
        }

        // Checking a reason in one group clears the other group without triggering its listener
        listernerFor2ndGroup = RadioGroup.OnCheckedChangeListener { groupId, checkedId ->
            setCheckedId(checkedId)
            (findViewCached(R.id.rgpFirst) as RadioGroup).setOnCheckedChangeListener(
                null
            )
            (findViewCached(R.id.rgpFirst) as RadioGroup).clearCheck()
            (findViewCached(R.id.rgpFirst) as RadioGroup).setOnCheckedChangeListener(
                listernerFor1stGroup
            )
        }

        // Detaching before clearCheck matters because clearing fires the other group's callback
        // with -1, which would overwrite checkedId and then clear the group just chosen. Each
        // listener names the other, so both must be assigned before either is attached below.
        listernerFor1stGroup = RadioGroup.OnCheckedChangeListener { groupId, checkedId ->
            setCheckedId(checkedId)
            (findViewCached(R.id.rgpSecond) as RadioGroup).setOnCheckedChangeListener(
                null
            )
            (findViewCached(R.id.rgpSecond) as RadioGroup).clearCheck()
            (findViewCached(R.id.rgpSecond) as RadioGroup).setOnCheckedChangeListener(
                listernerFor2ndGroup
            )
        }

        (findViewCached(R.id.rgpSecond) as RadioGroup).setOnCheckedChangeListener(listernerFor2ndGroup)
        (findViewCached(R.id.rgpFirst) as RadioGroup).setOnCheckedChangeListener(listernerFor1stGroup)

        (findViewCached(R.id.cardSubmit) as CardView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var isValidData = true
                // The contact field is optional: blank or whitespace-only input passes. Something
                // like "abc" that fails the email pattern blocks the request and shows a snackbar
                // on the submit card.
                if ((findViewCached(R.id.edtContactTitle) as EditText).text!=null
                    && (findViewCached(R.id.edtContactTitle) as EditText).text.toString().trim().length>0
                    && !isValidEmail((findViewCached(R.id.edtContactTitle) as EditText).text.toString().trim()
                )){
                    isValidData = false
                    Utils.instance!!.showSnackBar(findViewCached(R.id.cardSubmit) as CardView, "Email address entered is not valid")
                }

                if (isValidData){
                    // Sends the media id, the report type from checkedId and the description
                    // field's raw text. The screen closes only on success; a failure shows a toast
                    // and leaves the input in place for another try.
                    ExtraApiList.instance!!.reportMediaApi(lanvovanMediaModel.id
                        , getCheckedId()
                        , (findViewCached(R.id.edtMediaTitle) as EditText).text.toString(), object :
                            ModelDelegate.LoginApiDelegate {
                            override fun onLoginFailed() {
                                Utils.instance!!.showToast(this@ReportActivity, "Failed to submit report")
                            }

                            override fun onLoginSuccess() {
                                Utils.instance!!.showToast(this@ReportActivity, "Report submitted")
                                finish()
                            }
                        })
                }

            }
        })


    }




    /**
     * The toolbar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
