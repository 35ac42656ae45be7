/*
 * Runs the main screen: a tabbed ViewPager of categories, filled asynchronously from
 * GetCategoryList, plus a navigation drawer whose header shows the user stored in DatabaseHandler.
 * Every login-dependent click reads the user from the database again and compares its userId with
 * Const.instance.noUserId: signed-in users go to profile, upload or the logout dialog, and
 * everyone else gets LoginDialogActivity. Two local broadcast receivers are registered in onCreate
 * and unregistered in onDestroy; one re-renders the header and the other forwards comment counts
 * to the selected tab's fragment. categoryAdapter is lateinit, so onCreate must assign it before
 * fetchCategories, the tab listener or the receivers can touch it.
 */
package com.lanvovan

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.lanvovan.adapter.CategoryTabAdapter
import com.lanvovan.model.CategoryModel
import com.lanvovan.modelList.GetCategoryList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.NetworkConnectivity
import com.lanvovan.utils.Utils
import kotlinx.android.synthetic.main.activity_dashboard.*

/**
 * DashboardActivity
 * -----------------
 * Main screen of the application.
 * Handles category navigation and user interactions.
 */
class DashboardActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    // ---------------------------
    // Private properties
    // ---------------------------

    private lateinit var categoryAdapter: CategoryTabAdapter
    // Set by the first back press that reaches the exit step and cleared 2500 ms later by a posted
    // runnable, so only a second press inside that window reaches super.onBackPressed().
    private var exitPending = false

    // ---------------------------
    // Navigation
    // ---------------------------

    private fun closeNavigationDrawer() {
        // Closing is requested only when the drawer is actually open at the start edge; Upload and
        // Saved call this before navigating away.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        }
    }

    // ---------------------------
    // Setup
    // ---------------------------

    private fun fetchCategories() {
        // The spinner is shown before the request and hidden in both callbacks, so it cannot stay
        // visible after either outcome.
        progressCategory.setVisibility(View.VISIBLE)
        GetCategoryList.instance!!.fetchCategories(object : ModelDelegate.ApiDelegate<CategoryModel> {
            override fun onError(errorMessage: String) {
                progressCategory.setVisibility(View.GONE)
                // The Retry snackbar appears only when there is no network; any other error just
                // hides the spinner and leaves the tabs as they were.
                if (!NetworkConnectivity.isNetworkAvailable()) {
                    Utils.instance!!.showSnackBarWithAction(
                        drawer_layout,
                        "No internet",
                        "Retry",
                        false,
                        object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // Retrying re-enters this method, which shows the spinner again
                                // and issues a fresh request with a new delegate.
                                fetchCategories()
                            }
                        })
                }
            }

            override fun onSuccess(arrData: ArrayList<CategoryModel>, index: Int) {
                progressCategory.setVisibility(View.GONE)
                // The whole list goes to the adapter, and the TabLayout builds its tabs from the
                // adapter's pages through setupWithViewPager in onCreate.
                categoryAdapter.setCategories(arrData)
            }
        })
    }

    // Fires on Const.instance.refreshUserDataAction and rebuilds the drawer header from the
    // database; exceptions are printed instead of escaping onReceive.
    private val profileReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                refreshUserHeader()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // Fires on Const.instance.refreshCommentCountListAction and updates only the fragment of the
    // currently selected tab; a missing extras bundle leaves the values null, so the `!!` below
    // throws and the catch swallows it.
    private val mediaFilterReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                val extras = intent?.extras
                // The defaults are -1 for the media id and 0 for the comment count and origin when
                // a key is absent.
                val mediaId = (extras?.getInt(Const.instance!!.extraMediaId, -1))
                val commentCount = (extras?.getInt(Const.instance!!.extraCommentCount, 0))
                val fromIdentityer = (extras?.getInt(Const.instance!!.extraFromIdentityer, 0))
                // This guards the list lookup: with 3 fragments and selected position 3, size 3 <=
                // 3 returns early instead of indexing past the end.
                if (categoryAdapter.getMediaFragments().size <= tabCategory.getSelectedTabPosition()) return
                val mediaFragment = categoryAdapter.getMediaFragments()[tabCategory.getSelectedTabPosition()]
                mediaFragment.updateReactions(fromIdentityer!!, mediaId!!, commentCount!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // On Yes, a Graph API DELETE on /me/permissions/ is started for the current access token, and
    // the local user row is then deleted without waiting for it.
    private fun showLogoutDialog() {
        val builder1 = AlertDialog.Builder(this)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setCancelable(true)
            .setPositiveButton("Yes", DialogInterface.OnClickListener { di, i ->
                val request = GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    GraphRequest.Callback { }
                )
                // executeAsync returns immediately and the callback is empty, so local logout
                // continues whatever the remote request's result.
                request.executeAsync()
                    val objUserInfo =
                        DatabaseHandler(this@DashboardActivity).getUserByFromType(Const.instance!!.signedInUserType)
                    val dbHandler = DatabaseHandler(this@DashboardActivity)
                    // The row removed is the one looked up by Const.instance.signedInUserType; the
                    // header is then rebuilt from whatever the database returns next.
                    dbHandler.deleteUser(objUserInfo.userId)
                    refreshUserHeader()
                    Utils.instance!!.showToast(
                        this@DashboardActivity,
                        "Logout successfully"
                    )
            })
            .setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            .create()
        builder1.show()
    }

    // Shared by the drawer's Upload row and the toolbar's action_upload item, so both apply the
    // same login check.
    private fun openUploadOrLogin() {
        val user = DatabaseHandler(this).getUserByFromType(Const.instance!!.signedInUserType)
        // Any userId other than `Const.instance.noUserId` opens upload. That value
        // routes to the login dialog instead.
        if (user.userId != Const.instance!!.noUserId) {
            startActivity(Intent(this, UploadActivity::class.java))
        } else {
            startActivity(Intent(this, LoginDialogActivity::class.java))
            // overridePendingTransition applies to the activity launch just made, so it must come
            // right after startActivity.
            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
        }
    }

    private fun openUserProfile() {
        // The stored user object travels to UserProfileActivity as the
        // Const.instance.extraUserInfo extra; the only caller, the header click, checks sign-in
        // first.
        val objUserInfo = DatabaseHandler(this).getUserByFromType(Const.instance!!.signedInUserType)
        val intProfile = Intent(this, UserProfileActivity::class.java)
        intProfile.putExtra(Const.instance!!.extraUserInfo, objUserInfo)
        startActivity(intProfile)
    }

    // The toggle links the toolbar's drawer icon to drawer_layout; adding it as a listener
    // animates the icon as the drawer moves, and syncState matches the icon to the drawer's
    // current state.
    private fun setupNavigationDrawer() {
        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
    }

    // The header is refilled from scratch every time, so each view is written in every branch and
    // no text from a previous user is left behind.
    private fun refreshUserHeader() {
        val dbHelper = DatabaseHandler(this)
        val objUserInfo = dbHelper.getUserByFromType(Const.instance!!.signedInUserType)
        val intCurrentUserId = objUserInfo.userId
        // The userId `Const.instance.noUserId` selects the logged-out branch.
        // Inside the signed-in branch a userId of -1 gets its own texts, "Login" and "To use all
        // the features".
        if (intCurrentUserId != Const.instance!!.noUserId) {
            val name = objUserInfo.name
            // For example, an empty name gives an empty label for userId 7 but "Login" for userId
            // -1.
            if (name != null && name.length > 0)
                txtLogin.setText(name)
            else
                if (intCurrentUserId != -1) {
                    txtLogin.setText("") // name Not available
                } else {
                    txtLogin.setText("Login") //text for Login
                }
            val bio = objUserInfo.bio
            // A bio containing the substring "null" anywhere (e.g. "null null") counts as empty.
            if (bio != null && bio.length > 0 && !bio.contains("null")) {
                txtBio.setText(bio)
            } else {
                if (intCurrentUserId == -1) { // case of ANomn
                    txtBio.setText("To use all the features")
                } else {
                    txtBio.setText("")
                }
            }
            val avatarName = objUserInfo.avatarName
            var builder: RequestBuilder<*>? = null
            var options: BaseRequestOptions<*>? = null
            // With an avatar, the URL is avatarFolder + "40pc/" + avatarName, e.g. folder "f/" and
            // name "a.jpg" give "f/40pc/a.jpg", cropped to a circle with the placeholder shown
            // while loading and on error.
            if (avatarName != null && avatarName.length > 0) {
                builder = Glide.with(this)
                    .load(objUserInfo.avatarFolder + "40pc/" + objUserInfo.avatarName)
                options = RequestOptions.circleCropTransform()
                    .placeholder(R.drawable.ic_placeholder_user)
                    .error(R.drawable.ic_placeholder_user)
            } else {
                builder = Glide.with(this)
                    .load(R.drawable.ic_placeholder_user)
                options = RequestOptions.circleCropTransform()
            }
            // Both branches above assign builder and options, so the `!!` always has a value here.
            builder!!.apply(options)
                .into(imgUserPic)
            txtLogout.setText("Logout")
            // The logout row is shown only for a signed-in user and hidden in the logged-out
            // branch below.
            llLogout.setVisibility(View.VISIBLE)
        } else {
            txtLogout.setText("Login") //login text
            llLogout.setVisibility(View.GONE)
            txtLogin.setText("Login") //txt Login
            txtBio.setText("To use all the features") // txt userDet
            Glide.with(this)
                .load(R.drawable.ic_placeholder_user)
                .apply(
                    RequestOptions.circleCropTransform()
                )
                .into(imgUserPic)
        }
    }

    // ---------------------------
    // Lifecycle
    // ---------------------------
    override fun onBackPressed() {
        // Back is handled in order: an open drawer closes first, then the current tab's fragment
        // may consume the press, and only then does the double-tap exit rule apply.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            // A true return means the fragment handled the press itself, so the activity neither
            // arms nor triggers exit.
            if (categoryAdapter.getMediaFragments()[tabCategory.getSelectedTabPosition()].onBackPressed()) {
                return
            }
            if (exitPending) {
                super.onBackPressed()
            } else {
                exitPending = true
                Utils.instance!!.showSnackBar(viewPager, "Tap again to exit")
                // The runnable is posted through a Handler on the main thread and resets the flag
                // after 2500 ms, which closes the double-tap window.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        exitPending = false
                    }
                }, 2500)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        setSupportActionBar(toolbar)
        setupNavigationDrawer()

        // Setup ViewPager with Category Adapter
        categoryAdapter = CategoryTabAdapter(supportFragmentManager)
        // The adapter must be set on the ViewPager before setupWithViewPager so that the tabs are
        // built from its pages.
        viewPager.setAdapter(categoryAdapter)
        tabCategory.setupWithViewPager(viewPager)
        tabCategory.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // Tapping the already selected tab stops its fragment and re-expands the
                    // collapsed app bar with animation.
                    categoryAdapter.stopFragment(tab.getPosition())
                    appBar.setExpanded(true, true)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tabCategory.post { }
                // getPosition here is the newly selected tab, so pauseFragment is called on the
                // page being switched to.
                categoryAdapter.pauseFragment(tab!!.getPosition())
            }
        })

        // Fetch categories from API
        fetchCategories()

        // The drawer header opens the profile for a signed-in user; otherwise it opens the login
        // screen with the slide-up animation.
        clHeader.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                    drawer_layout.closeDrawer(GravityCompat.START)
                }
                val user = DatabaseHandler(this@DashboardActivity).getUserByFromType(Const.instance!!.signedInUserType)
                if (user.userId != Const.instance!!.noUserId) {
                    openUserProfile()
                } else {
                    startActivity(Intent(this@DashboardActivity, LoginDialogActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }
            }
        })

        // Header update and broadcast receivers
        refreshUserHeader()
        // Both receivers are registered after the first header render and stay registered until
        // onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(profileReceiver, IntentFilter(Const.instance!!.refreshUserDataAction))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mediaFilterReceiver, IntentFilter(Const.instance!!.refreshCommentCountListAction))

        // Logout
        llLogout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val user = DatabaseHandler(this@DashboardActivity).getUserByFromType(Const.instance!!.signedInUserType)
                if (user.userId != Const.instance!!.noUserId) {
                    showLogoutDialog()
                } else {
                    startActivity(Intent(this@DashboardActivity, LoginDialogActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }
            }
        })
        llHistory.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intSearch = Intent(this@DashboardActivity, SearchFilterActivity::class.java)
                // SearchFilterActivity is opened with `Const.instance.historyType` here and
                // `Const.instance.savedType` from Saved. That extra is the only difference
                // between the two entries.
                intSearch.putExtra(Const.instance!!.extraFromIdentityer, Const.instance!!.historyType)
                startActivity(intSearch)
            }
        })
        llUpload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                closeNavigationDrawer()
                openUploadOrLogin()
            }
        })
        // Unlike History, this entry closes the drawer before starting SearchFilterActivity.
        llSaved.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                closeNavigationDrawer()
                val intSearch = Intent(this@DashboardActivity, SearchFilterActivity::class.java)
                intSearch.putExtra(Const.instance!!.extraFromIdentityer, Const.instance!!.savedType)
                startActivity(intSearch)
            }
        })
        llSettings.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
                    drawer_layout.closeDrawer(GravityCompat.START)
                }
                val intSearch = Intent(this@DashboardActivity, SettingActivity::class.java)
                startActivity(intSearch)
            }
        })
        // Tapping the logo stops the fragment of the currently selected tab, the same action as
        // reselecting that tab.
        imgLogo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                categoryAdapter.stopFragment(tabCategory.getSelectedTabPosition())
            }
        })

        // The share text is Const.instance.appReviewText followed by a newline and
        // Const.instance.helpUrl, sent as plain text through a system chooser.
        llShareApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sharingIntent = Intent(android.content.Intent.ACTION_SEND)
                sharingIntent.setType("text/plain")
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                sharingIntent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    Const.instance!!.appReviewText + "\n" + Const.instance!!.helpUrl
                )
                startActivity(Intent.createChooser(sharingIntent, "choose one"))
            }
        })

        llRateApp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The market: scheme is tried first; if no app can handle it,
                // ActivityNotFoundException triggers the https fallback, which opens the same
                // store page in a browser.
                try {

                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + "com.lanvovan.india.videos")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + "com.lanvovan.india.videos")
                        )
                    )
                }
            }
        })

        txtVersion.setText("version 1.0.4")

        // The startup checks run 3000 ms after creation, on the main thread, through a new
        // commanDialogs bound to this activity.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                commanDialogs(this@DashboardActivity).runStartupChecks()
            }
        }, 3000)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_upload, menu)
        return true
    }

    override fun onDestroy() {
        // Unregistering here pairs with the two registrations in onCreate.
        super.onDestroy()
        if (profileReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver)
        }
        if (mediaFilterReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaFilterReceiver)
        }
    }

    // Every drawer menu item only closes the drawer; the drawer's actions are wired through the
    // click listeners on the ll views in onCreate.
    override fun onNavigationItemSelected(item: android.view.MenuItem): Boolean {
        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // action_upload goes through the same login check as the drawer's Upload row and returns
        // true to consume the event; other ids fall through to super.
        return when (item.getItemId()) {
            R.id.action_upload -> {

                openUploadOrLogin()

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
