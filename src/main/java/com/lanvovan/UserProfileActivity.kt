/*
 * Shows one user's profile: the user comes from the launching intent and is compared with the
 * signed-in user from the local database to decide whether this is the viewer's own profile. Name,
 * bio and avatar are bound from that model. Three tab pages come from UserTabAdapter; header
 * clicks move the pager, and page changes recolor the headers. On the viewer's own profile, a
 * local broadcast reloads the stored user and rebinds it. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.lanvovan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.adapter.UserTabAdapter
import com.lanvovan.model.UserModel
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils

import kotlinx.android.synthetic.main.activity_user_profile.*

class UserProfileActivity : BaseActivity()
{
    // Set from the intent extra in onCreate; on the own profile, the receiver later replaces it
    // with the database copy.
    private lateinit var userModel: UserModel
    // Decides whether the tab header and edit link stay visible and whether refresh broadcasts
    // rebind; it is also passed to the adapter.
    private var isOwnProfile = false
    // Assigned in onCreate; onBackPressed relies on its three fragments existing.
    private lateinit var mAdapter: UserTabAdapter

    override fun onBackPressed()
    {
        // Each tab fragment is asked in turn, and the first that returns true consumes the press;
        // only when all three return false does default back handling run.
        if (mAdapter.firstFragment.onBackPressed())
        {
            // Handled by the tab
        } else if (mAdapter.secondFragment.onBackPressed())
        {
            // Handled by the tab
        } else if (mAdapter.thirdFragment.onBackPressed())
        {
            // Handled by the tab
        } else
        {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)
        setSupportActionBar(toolbar)

        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val bundleObj = intent.extras
        if (bundleObj != null)
        {
            userModel = bundleObj.get(Const.instance!!.extraUserInfo) as UserModel

            val curUserModel = DatabaseHandler(this).getUserByFromType(Const.instance!!.signedInUserType)
            // Only userId decides ownership; other fields may differ.
            if (userModel.userId == curUserModel.userId)  //Own Profile
            {
                isOwnProfile = true
            } else    //Some Other User Profile
            {
                // For another user's profile the tab header row and edit link are hidden, and the
                // post header is shown in the selected colors.
                clTabs.visibility = View.GONE
                txtEdit.visibility = View.GONE
                txtPostCount.setTextColor(Color.parseColor("#363636"))
                txtPost.setTextColor(Color.parseColor("#494949"))
            }
        }

        bindUserInfo()

        //Adapter
        mAdapter = UserTabAdapter(supportFragmentManager, userModel, isOwnProfile)
        viewUserMediaList.adapter = mAdapter
        // Keeps pages within three positions of the current one alive, so all three tab fragments
        // stay created.
        viewUserMediaList.offscreenPageLimit = 3

        //User Actions
        clLike.setOnClickListener({
            // Positions come from the adapter's fields, not fixed indexes; true makes the switch
            // scroll smoothly.
            viewUserMediaList.setCurrentItem(mAdapter.posFirst, true)
        })

        clPost.setOnClickListener({
            viewUserMediaList.setCurrentItem(mAdapter.posSecond, true)
        })

        clSaved.setOnClickListener({
            viewUserMediaList.setCurrentItem(mAdapter.posThird, true)
        })

        txtEdit.setOnClickListener()
        {
            startActivity(Intent(this@UserProfileActivity, EditProfileActivity::class.java))
        }

        viewUserMediaList.addOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)
            {

            }

            override fun onPageSelected(position: Int)
            {
                // All six header texts go back to grey first, so only the selected tab ends up
                // dark; any position other than posFirst or posSecond highlights the saved header.
                resetTabColors()
                mAdapter.refreshTab(position)

                if (position == mAdapter.posFirst)
                {
                    txtLikeCount.setTextColor(Color.parseColor("#363636"))
                    txtLike.setTextColor(Color.parseColor("#494949"))
                } else if (position == mAdapter.posSecond)
                {
                    txtPostCount.setTextColor(Color.parseColor("#363636"))
                    txtPost.setTextColor(Color.parseColor("#494949"))
                } else
                {
                    txtSavedCount.setTextColor(Color.parseColor("#363636"))
                    txtSaved.setTextColor(Color.parseColor("#494949"))
                }
            }

            override fun onPageScrollStateChanged(state: Int)
            {
            }
        })

        //Application Receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(userReceiver, IntentFilter(Const.instance!!.refreshUserDataAction))
    }

    override fun onDestroy()
    {
        super.onDestroy()

        // Pairs with the registration in onCreate so the receiver, which refers to this activity,
        // is not left registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        // The toolbar up arrow goes through onBackPressed, so tabs can consume it like the
        // hardware back key.
        if (item.itemId == android.R.id.home)
        {
            onBackPressed()

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    // Created with the activity object, so it already exists when onCreate registers it.
    private val userReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent?)
        {
            // Another user's profile is not the stored user's, so it stays as it is.
            if (!isOwnProfile) return
            try
            {
                // Reloads the signed-in user's row; on any exception the trace is printed and the
                // toast is skipped.
                userModel = DatabaseHandler(this@UserProfileActivity).getUserByFromType(Const.instance!!.signedInUserType)
                bindUserInfo()

                Utils.instance!!.showToast(this@UserProfileActivity, "Profile Updated")
            } catch (e: Exception)
            {
                e.printStackTrace()
            }
        }
    }

    private fun resetTabColors()
    {
        txtLikeCount.setTextColor(Color.parseColor("#C6C6C6"))
        txtPostCount.setTextColor(Color.parseColor("#C6C6C6"))
        txtSavedCount.setTextColor(Color.parseColor("#C6C6C6"))
        txtLike.setTextColor(Color.parseColor("#929292"))
        txtPost.setTextColor(Color.parseColor("#929292"))
        txtSaved.setTextColor(Color.parseColor("#929292"))
    }

    private fun bindUserInfo()
    {
        // A null or empty name clears the field instead of keeping old text.
        if (!userModel.name.isNullOrEmpty())
        {
            txtUserName.text = userModel.name
        } else
        {
            txtUserName.text = ""
        }

        // The literal text "null" is treated as a missing bio, like null or empty.
        val bio = if (!userModel.bio.isNullOrEmpty() && !userModel.bio.equals("null"))
        {
            userModel.bio
        } else
        {
            ""
        }
        txtBio.text = bio

        var picBuilder = if (!userModel.avatarName.isNullOrEmpty())
        {
            // The URL is avatarFolder + "40pc/" + avatarName, e.g. "media/" and "a.jpg" give
            // "media/40pc/a.jpg"; the placeholder shows while loading and on error, and the image
            // is circle-cropped.
            Glide.with(this@UserProfileActivity).load("${userModel.avatarFolder}40pc/${userModel.avatarName}").apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_placeholder_user).error(R.drawable.ic_placeholder_user))
        } else
        {
            Glide.with(this@UserProfileActivity).load(R.drawable.ic_placeholder_user).apply(RequestOptions.circleCropTransform())
        }
        picBuilder.into(imgUserPic)
    }

    // type is matched against postsType, then likedType; any other value updates the saved count,
    // e.g. count 12 shows "12".
    fun updateCountText(type: Int, count: Int)
    {
        val textView = if (type == Const.instance!!.postsType)
        {
            txtPostCount
        } else if (type == Const.instance!!.likedType)
        {
            txtLikeCount
        } else
        {
            txtSavedCount
        }

        textView.text = count.toString()
    }
}
