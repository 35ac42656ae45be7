/*
 * Shows one media item full screen with its owner, like and dislike controls, a refreshing comment
 * list, and download and share actions. onCreate reads the LanvovanMediaModel and a source type
 * from the intent extras, lays out the media, then wires the clicks and two local broadcast
 * receivers. Likes, dislikes and view history are stored in the local DatabaseHandler, and each
 * count shows the model's value plus any local vote. While the screen is resumed, a delayed
 * runnable broadcasts refreshCommentCountAction, the receiver calls loadComments, and each load
 * result schedules the runnable again. Every share and download tap goes through
 * downloadWithPermission, which either shares a saved file directly or downloads it first and then
 * shares it.
 */
package com.lanvovan

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import app.hashtag.utils.MyPrefrance
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler

import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd

import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import com.gw.swipeback.SwipeBackLayout
import com.lanvovan.adapter.CommentAdapter
import com.lanvovan.model.CommentModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.CommentList
import com.lanvovan.modelList.DownloadHelper
import com.lanvovan.modelList.ExtraApiList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.Utils

import kotlinx.android.synthetic.main.activity_detail_media.*

import java.io.File

/**
 * runnableUpdateComment and viewCountRunnable are lateinit and assigned in onCreate. onResume and
 * onPause use both, so they must be set before the first resume.
 */
class DetailMediaActivity : BaseActivity() {
    private lateinit var swipeBackLayout: SwipeBackLayout
    /**
     * Starts as an empty model and is replaced from the intent extras. Without extras it stays
     * empty, bindMediaView is skipped, and the title and counts are drawn from the empty model.
     */
    private var mediaModel: LanvovanMediaModel = LanvovanMediaModel()
    /**
     * Created with the activity as context when the field initializes. The vote buttons,
     * refreshCounts and the view-history runnable all use it.
     */
    private var dbHandler = DatabaseHandler(this)
    private lateinit var commentAdapter: CommentAdapter
    /**
     * The adapter holds this same list. loadComments replaces its contents and addComment appends
     * to it, so each change must be followed by an adapter notify call.
     */
    private val comments = ArrayList<CommentModel>()
    /**
     * Both handlers are built without a Looper argument, so posted runnables run on the looper of
     * the thread that builds the activity.
     */
    private val commentHandler = Handler()
    private lateinit var runnableUpdateComment: Runnable
    /**
     * Delay in milliseconds before the next refresh broadcast: 7000 ms is 7 seconds.
     */
    private val commentRefreshDelay: Long = 7000
    /**
     * Compared with savedType to decide whether media is shared from its stored path or downloaded
     * first.
     */
    private var sourceType = 0
    /**
     * Height of clShare, measured once in the global layout listener. hideShareSheet slides the
     * sheet down by this amount.
     */
    private var shareHeight = 0
    private var shareVisible = false
    private val viewCountHandler = Handler()
    private lateinit var viewCountRunnable: Runnable
    /**
     * Reloads the comments on each refreshCommentCountAction. Both runnableUpdateComment and the
     * adapter's onItemRemoved callback send that action. Exceptions are printed and swallowed
     * inside onReceive.
     */
    private val commentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                loadComments()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * On refreshUserDataAction, the adapter reloads the current user and then redraws every
     * comment row.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                commentAdapter.reloadCurrentUser()
                commentAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_media)
        // With the swipe layout attached, a finished swipe with z true closes the screen, and the
        // transition arguments 0 and 0 give it no exit animation.
        swipeBackLayout = SwipeBackLayout(this)
        swipeBackLayout.attachToActivity(this)
        swipeBackLayout.setSwipeBackListener(object : SwipeBackLayout.OnSwipeBackListener {
            override fun onViewPositionChanged(mView: View, f: Float, f1: Float) {
            }

            override fun onViewSwipeFinished(mView: View, z: Boolean) {
                if (z) {
                    finish()
                    overridePendingTransition(
                        0,
                        0
                    )
                }
            }
        })
        // The sheet's height is unknown until the first layout. The listener stores it and removes
        // itself so it runs only once. It then moves the sheet down by its own height and makes it
        // visible only after that move. Example: a 600 px sheet rests at translationY 600 until
        // showShareSheet animates it to 0.
        clShare.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                shareHeight = clShare.getMeasuredHeight()
                clShare.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                clShare.animate()
                    .translationY(shareHeight.toFloat())
                    .withEndAction(object : Runnable {
                        override fun run() {
                            clShare.setVisibility(View.VISIBLE)
                        }
                    })
                    .start()
            }
        })
        var intent = getIntent()
        var bundle: Bundle? = intent.getExtras()
        if (bundle != null) {
            // If the extra is missing, this non-null cast throws.
            mediaModel = bundle.get(Const.getInstance().extraLanvovanMediaModel) as LanvovanMediaModel
            // 0 when the extra is absent, which never matches savedType.
            sourceType = bundle.getInt(Const.getInstance().extraFromIdentityer, 0)
            // Runs only when extras exist, so the media view and owner row come from the passed
            // model.
            bindMediaView()
        }
        // A positive soft-button height becomes viewSoftButtons' layout height.
        // getSoftButtonsHeight is computed twice here.
        if (getSoftButtonsHeight() > 0) {
            val lp: ViewGroup.LayoutParams =
                viewSoftButtons.getLayoutParams()
            lp.height = getSoftButtonsHeight()
            viewSoftButtons.setLayoutParams(lp)
        }
        // onItemRemoved runs after the adapter drops a comment. It switches between the empty
        // message and the list, updates the count, and broadcasts refreshCommentCountAction, which
        // commentReceiver turns into a full reload.
        commentAdapter =
            CommentAdapter(
                this, comments, clRootDetail, object : ModelDelegate.ItemRemoved {
                    override fun onItemRemoved() {
                        if (comments.size > 0) {
                            txtErrorMessage.setVisibility(View.GONE)
                            recyclerComment.setVisibility(View.VISIBLE)
                        } else {
                            txtErrorMessage.setVisibility(View.VISIBLE)
                            recyclerComment.setVisibility(View.GONE)
                        }
                        txtComment.setText(comments.size.toString())
                        val commentAction =
                            Intent(Const.getInstance().refreshCommentCountAction)
                        LocalBroadcastManager.getInstance(this@DetailMediaActivity)
                            .sendBroadcast(commentAction)
                    }
                })
        recyclerComment.setLayoutManager(LinearLayoutManager(this))
        recyclerComment.setItemAnimator(DefaultItemAnimator())
        recyclerComment.setAdapter(commentAdapter)

        // The title shows only when it is non-null, non-empty and does not contain the text "null"
        // anywhere. For example, "nullify this" is hidden just like "null".
        if (mediaModel.title != null && mediaModel.title!!.length > 0 && !mediaModel.title!!.contains(
                "null"
            )
        ) {
            txtMediaTitle.setText(mediaModel.title)
            txtMediaTitle.setVisibility(View.VISIBLE)
        } else {
            txtMediaTitle.setVisibility(View.GONE)
        }


        // Passing false draws the counts without sending a change broadcast before the user has
        // acted.
        refreshCounts(false)
        // A tap moves between three stored states. With no vote, it inserts a likedType record,
        // calls the like API and plays the pop animation. With a like, it deletes by media id.
        // With a dislike, the first check deletes it, the second check then finds no like, and a
        // like is inserted.
        imgLike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // An existing record under dislikedType is removed first. One tap can
                // therefore move straight from dislike to like.
                if (dbHandler.hasLike(
                        mediaModel.id,
                        Const.getInstance().dislikedType
                    )
                ) {
                    dbHandler.deleteLikesByMediaId(mediaModel.id)
                }
                if (dbHandler.hasLike(
                        mediaModel.id,
                        Const.getInstance().likedType
                    )
                ) {
                    dbHandler.deleteLikesByMediaId(mediaModel.id)
                } else {
                    dbHandler.insertMedia(
                        mediaModel,
                        Const.getInstance().likedType
                    )
                    ExtraApiList.getInstance().callExtraApi(
                        mediaModel,
                        Const.getInstance().likeRequest
                    )

                    // The pop starts at 0.8 scale and grows to 1.5 with a 15 degree tilt over 150
                    // ms. The end action then returns it to scale 1 and 0 degrees over 200 ms.
                    imgLike.setScaleX(0.8f)
                    imgLike.setScaleY(0.8f)
                    imgLike.animate()
                        .scaleX(1.5f)
                        .scaleY(1.5f)
                        .rotation(15f)
                        .setDuration(150)
                        .withEndAction(object : Runnable {
                            override fun run() {
                                imgLike.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .rotation(0f)
                                    .setDuration(200)
                                    .start()
                            }
                        })
                        .start()
                }
                // Whichever branch ran, this redraws both icons and counts from the database and
                // broadcasts the change.
                refreshCounts(true)
            }
        })
        // Mirrors the like button with the types swapped. A stored like is removed first. Then a
        // stored dislike is toggled off, or a new one is inserted along with the dislike API call.
        imgDisLike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (dbHandler.hasLike(
                        mediaModel.id,
                        Const.getInstance().likedType
                    )
                ) {
                    dbHandler.deleteLikesByMediaId(mediaModel.id)
                }
                if (dbHandler.hasLike(
                        mediaModel.id,
                        Const.getInstance().dislikedType
                    )
                ) {
                    dbHandler.deleteLikesByMediaId(mediaModel.id)
                } else {
                    dbHandler.insertMedia(
                        mediaModel,
                        Const.getInstance().dislikedType
                    )
                    ExtraApiList.getInstance().callExtraApi(
                        mediaModel,
                        Const.getInstance().dislikeRequest
                    )
                    // Bounces to 1.3 scale for 150 ms and back to 1.0 for 120 ms, with no
                    // rotation.
                    imgDisLike.animate()
                        .scaleX(1.3f)
                        .scaleY(1.3f)
                        .setDuration(150)
                        .withEndAction(object : Runnable {
                            override fun run() {
                                imgDisLike.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(120)
                                    .start()
                            }
                        })
                        .start()
                }
                refreshCounts(true)
            }
        })
        imgSendComment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This local DatabaseHandler shadows the field inside the listener. It looks up
                // the user stored under signedInUserType.
                val dbHandler = DatabaseHandler(this@DetailMediaActivity)
                val loginUser = dbHandler.getUserByFromType(
                    Const.getInstance()
                        .signedInUserType
                )
                // A user id equal to noUserId is treated as no logged-in
                // user, so the login dialog opens instead of posting.
                if (loginUser.userId != Const.getInstance().noUserId) {
                    // Hides the keyboard before submitComment, which ignores blank text.
                    Utils.getInstance().hideKeyboard(this@DetailMediaActivity, v!!)
                    submitComment()
                } else {
                    startActivity(Intent(this@DetailMediaActivity, LoginDialogActivity::class.java))
                    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                }

            }
        })
        // Records the item in view history only after 5000 ms (5 s) on screen. onPause removes the
        // pending post and onResume does not post it again. So if the screen is left within 5 s,
        // this screen instance never writes the history record.
        viewCountRunnable = object : Runnable {
            override fun run() {
                dbHandler.insertMedia(
                    mediaModel,
                    Const.getInstance().historyType
                )
            }
        }
        viewCountHandler.postDelayed(viewCountRunnable, 5000)
        // The player's own share options use the same download-then-share path as the sheet
        // buttons, each with its matching share code.
        videoPlayer.setOnShareCliclLister(object : JzvdStd.ShareOptionClickLister {
            override fun onInstagramClick() {
                downloadWithPermission(Const.getInstance().instagramShareCode)
            }

            override fun onWhatsAppClick() {
                downloadWithPermission(Const.getInstance().whatsAppShareCode)
            }

            override fun onFacebookClick() {
                downloadWithPermission(Const.getInstance().facebookShareCode)
            }

        })
        // Registered here and unregistered in onDestroy, so broadcasts can still trigger reloads
        // while the screen is paused.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(commentReceiver, IntentFilter(Const.getInstance().refreshCommentCountAction))
        // Only sends the broadcast; commentReceiver does the reload. Any other receiver registered
        // for refreshCommentCountAction also gets each refresh.
        runnableUpdateComment = object : Runnable {
            override fun run() {
                val commentAction = Intent(Const.getInstance().refreshCommentCountAction)
                LocalBroadcastManager.getInstance(this@DetailMediaActivity)
                    .sendBroadcast(commentAction)
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(
            updateReceiver,
            IntentFilter(Const.getInstance().refreshUserDataAction)
        )
        imgShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showShareSheet()
            }
        })
        // Releases all players before downloading, as showShareSheet does.
        imgShareWA.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Jzvd.releaseAllVideos()
                downloadWithPermission(Const.getInstance().whatsAppShareCode)
            }
        })
        if (sourceType == Const.getInstance().savedType) {
            imgDownload.setVisibility(View.GONE)
            txtDownload.setVisibility(View.GONE)
            circleProgressBar.setVisibility(View.GONE)
        }
        setupClickListeners()
    }

    /**
     * Each sheet button passes its own code to downloadWithPermission. The code is carried through
     * to shareVideo, and downloadOnlyCode skips sharing entirely.
     */
    private fun setupClickListeners() {
        // showShareSheet makes viewDisable visible, and a tap on it closes the sheet.
        viewDisable.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                hideShareSheet()
            }
        })
        imgDownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downloadWithPermission(Const.getInstance().downloadOnlyCode)
            }
        })
        imgAllShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downloadWithPermission(Const.getInstance().shareAllCode)
            }
        })
        imgFbShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downloadWithPermission(Const.getInstance().facebookShareCode)
            }
        })
        imgWaShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downloadWithPermission(Const.getInstance().whatsAppShareCode)
            }
        })
        imgInstaShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                downloadWithPermission(Const.getInstance().instagramShareCode)
            }
        })
        // Opens ReportActivity with the whole media model as an extra, under the same key this
        // screen reads its own model from.
        imgReport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@DetailMediaActivity, ReportActivity::class.java)
                intent.putExtra(
                    Const.getInstance().extraLanvovanMediaModel,
                    mediaModel
                )
                startActivity(intent)
            }
        })
    }

    /**
     * Sizes clMedia through a cloned ConstraintSet, then picks the player or the image view from
     * the first media type, and finally fills the owner row. Index 0 of mediaTypes is read
     * unchecked, so the list must be non-empty.
     */
    private fun bindMediaView() {
        val cs: ConstraintSet = ConstraintSet()
        cs.clone(clRoot)
        val width: Float = mediaModel.width.toFloat()
        val height: Float = mediaModel.height.toFloat()
        // ratio is height over width. Example: 1080 x 1920 gives 1.78, and 1080 x 720 gives 0.67.
        // A zero width gives Infinity or NaN in float division, not an exception.
        val ratio: Float = height / width
        // Only the first mediaTypes entry decides the layout. Later entries are never read.
        if (mediaModel.mediaTypes.get(0) != null && mediaModel.mediaTypes.get(0) == Const.getInstance().imageMediaType
        ) {
            // "H,1:ratio" keeps clMedia's width and derives its height as width times ratio. Media
            // of type imageMediaType always gets its exact ratio.
            cs.setDimensionRatio(clMedia.getId(), "H,1: " + ratio)
        } else {
            // For non-image types, tall media is capped. 1.78 is above 1.2, so clMedia becomes
            // 1:1.2 and its height is 1.2 times its width. 0.67 passes through unchanged.
            if (ratio > 1.2f) {
                cs.setDimensionRatio(clMedia.getId(), "H,1:" + "1.2")
            } else {
                cs.setDimensionRatio(clMedia.getId(), "H,1: " + ratio)
            }
        }
        // Applying the set back to clRoot is what resizes clMedia. Changes to the cloned set do
        // nothing until this call.
        cs.applyTo(clRoot)
        // Kotlin reads this as (A && B) || C, so the null check guards only the videoMediaType
        // comparison. The gifMediaType test casts to Int?, so a null first element compares
        // unequal there instead of throwing.
        if (mediaModel.mediaTypes.get(0) != null && mediaModel.mediaTypes.get(0) == Const.getInstance().videoMediaType || (mediaModel.mediaTypes.get(
                0
            ) as Int?) == Const.getInstance().gifMediaType
        ) {
            // Video and GIF both play in the player, and the first media type is passed to setUp.
            videoPlayer.setVisibility(View.VISIBLE)
            imgMedia.setVisibility(View.GONE)
            // The player URL is folderPaths[0] + fileNames[0] and the thumbnail below is thumbFolders[0] +
            // thumbNames[0], so each list must have a first element.
            videoPlayer.setUp(
                (mediaModel.mediaTypes.get(0) as Int?)!!,
                mediaModel.folderPaths
                    .get(0).toString() + mediaModel.fileNames.get(0).toString(),
                "",
                0
            )
            Glide.with(this).load(
                mediaModel.thumbFolders.get(0).toString() + mediaModel.thumbNames
                    .get(0).toString()
            ).into(videoPlayer.thumbImageView)
            // Picks the preference key by media type: the GIF setting for gifMediaType (GIF), the
            // video setting for everything else.
            val autoPlayGif: String =
                if (mediaModel.mediaTypes.get(0) != null && mediaModel.mediaTypes
                        .get(0) == Const.getInstance().gifMediaType
                ) {
                    MyPrefrance.getInstance().autoPlayGif
                } else {
                    MyPrefrance.getInstance().autoPlayVideo
                }
            // autoPlayNever skips startVideo() entirely and autoPlayWifiOnly calls it only on a connected
            // Wi-Fi network. Any other stored value calls it unconditionally.
            if (MyPrefrance.getInstance().getInt(autoPlayGif) != Const.getInstance()
                    .autoPlayNever
            ) {
                if (MyPrefrance.getInstance().getInt(autoPlayGif) == Const.getInstance()
                        .autoPlayWifiOnly
                ) {
                    val cm: ConnectivityManager =
                        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val mWifi: NetworkInfo? = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    if (mWifi!!.isConnected()) {
                        videoPlayer.startVideo()
                    }
                } else {
                    videoPlayer.startVideo()
                }
            }
        } else {
            // Other types never use the player. Only the thumbnail path is loaded, not folderPaths
            // plus fileNames.
            videoPlayer.setVisibility(View.GONE)
            imgMedia.setVisibility(View.VISIBLE)
            Glide.with(this).load(
                mediaModel.thumbFolders.get(0).toString() + mediaModel.thumbNames
                    .get(0).toString()
            ).into(imgMedia)
        }

        // Without an owner, the name, avatar and profile click stay as the layout defines them.
        val userModel = mediaModel.owner
        if (userModel != null) {
            if (userModel.name != null) {
                txtUserName.setText(userModel.name)
            }
            val requestBuilder: RequestBuilder<Drawable>
            val requestOptions: BaseRequestOptions<*>
            if (userModel.avatarName != null) {
                // The avatar path is avatarFolder + "40pc/" + avatarName. Without an avatarName the
                // placeholder is loaded with default options.
                val fullPath: String = userModel.avatarFolder.toString() + "40pc/" +
                        userModel.avatarName
                requestBuilder = Glide.with(this).load(fullPath)
                requestOptions =
                    RequestOptions.circleCropTransform().placeholder(R.drawable.ic_placeholder_user)
                        .error(R.drawable.ic_placeholder_user)
            } else {
                requestBuilder = Glide.with(this).load(R.drawable.ic_placeholder_user)
                requestOptions = RequestOptions.circleCropTransform()
            }

            requestBuilder.apply(requestOptions).into(imgUserPic)
            // Opens the owner's profile, passing mediaModel.owner as it is at tap time.
            imgUserPic.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@DetailMediaActivity, UserProfileActivity::class.java)
                    intent.putExtra(Const.getInstance().extraUserInfo, mediaModel.owner)
                    startActivity(intent)
                }
            })
        }
    }

    /**
     * Slides the sheet off by shareHeight in 100 ms and hides the backdrop. Playback released by
     * showShareSheet is not restarted here.
     */
    private fun hideShareSheet() {
        shareVisible = false
        viewDisable.setVisibility(View.GONE)
        clShare.animate()
            .translationY(shareHeight.toFloat())
            .setDuration(100)
            .start()
    }

    /**
     * Returns the real display height minus the height available to the app. Example: real 2340 px
     * and usable 2214 px give 126. Equal heights give 0, and below API 17 the result is always 0.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun getSoftButtonsHeight(): Int {
        var softButtonsHeight = 0
        if (Build.VERSION.SDK_INT >= 17) {
            val metrics = DisplayMetrics()
            // The same DisplayMetrics object is refilled by getRealMetrics, so usableHeight must
            // be read between the two calls.
            windowManager.defaultDisplay.getMetrics(metrics)
            val usableHeight = metrics.heightPixels
            windowManager.defaultDisplay.getRealMetrics(metrics)
            val realHeight = metrics.heightPixels
            if (realHeight > usableHeight) softButtonsHeight = realHeight - usableHeight
        }
        return softButtonsHeight
    }

    /**
     * Slides the sheet to its resting position in 150 ms and stops all Jzvd playback.
     */
    private fun showShareSheet() {
        shareVisible = true
        viewDisable.setVisibility(View.VISIBLE)
        clShare.animate()
            .translationY(0f)
            .setDuration(150)
            .start()
        Jzvd.releaseAllVideos()
    }

    /**
     * Counts come from mediaModel plus at most one local vote. With likes at 41 and a
     * stored like, the like count shows 42.
     */
    private fun refreshCounts(isSettingChanged: Boolean) {
        // The icon and the count change together, so the filled like icon always pairs with the +1
        // count.
        if (dbHandler.hasLike(mediaModel.id, Const.getInstance().likedType)) {
            imgLike.setImageDrawable(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.ic_like,
                    null
                )
            )
            txtLikes.setText((mediaModel.likes + 1L).toString())
        } else {
            imgLike.setImageDrawable(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.ic_unlike,
                    null
                )
            )
            txtLikes.setText(mediaModel.likes.toString())
        }
        if (dbHandler.hasLike(mediaModel.id, Const.getInstance().dislikedType)) {
            imgDisLike.setImageDrawable(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.ic_disliked,
                    null
                )
            )
            // Same +1 rule for dislikes.
            txtDislike.setText((mediaModel.dislikes + 1).toString())
        } else {
            imgDisLike.setImageDrawable(
                ResourcesCompat.getDrawable(
                    getResources(),
                    R.drawable.ic_dislike,
                    null
                )
            )
            txtDislike.setText(mediaModel.dislikes.toString())
        }
        // The comment count starts from commentCount. loadComments later overwrites it with the
        // size of the loaded list.
        txtComment.setText(mediaModel.commentCount.toString())
        // Only user-driven changes send refreshCommentCountListAction here. The refreshLikesCode
        // tag tells them apart from the comment-count updates that loadComments sends with the
        // same action.
        if (isSettingChanged) {
            val commentAction = Intent(Const.getInstance().refreshCommentCountListAction)
            commentAction.putExtra(
                Const.getInstance().extraFromIdentityer,
                Const.getInstance().refreshLikesCode
            )
            commentAction.putExtra(
                Const.getInstance().extraMediaId,
                mediaModel.id
            )
            // comments.size is sent as it stands, and it is still 0 before the first load fills
            // the list.
            commentAction.putExtra(Const.getInstance().extraCommentCount, comments.size)
            LocalBroadcastManager.getInstance(this).sendBroadcast(commentAction)
        }
    }

    /**
     * Unregisters both receivers that onCreate registered with the local broadcast manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (commentReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(commentReceiver)
        }
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(updateReceiver)
        }
    }

    /**
     * Pauses the player and cancels both pending posts, so neither the history insert nor the next
     * comment refresh fires while paused.
     */
    override fun onPause() {
        super.onPause()
        Jzvd.goOnPlayOnPause()
        viewCountHandler.removeCallbacks(viewCountRunnable)
        commentHandler.removeCallbacks(runnableUpdateComment)
    }

    /**
     * Loads comments at once and schedules the next refresh in 7 s. A load that finishes removes
     * this post and schedules its own, so only one stays pending.
     */
    override fun onResume() {
        super.onResume()
        loadComments()
        commentHandler.postDelayed(runnableUpdateComment, commentRefreshDelay)
    }

    /**
     * Requests page 1 of this media's comments. Both callbacks reschedule the refresh, broadcast
     * the count and switch between the empty message and the list.
     */
    private fun loadComments() {
        CommentList.getInstance().loadComments(
            mediaModel!!.id,
            1,
            object : ModelDelegate.ApiDelegate<CommentModel> {
                override fun onError(ErrorMessage: String) {
                    // Removing before posting leaves at most one pending refresh, however many
                    // loads overlap. A screen paused meanwhile posts none: onResume restarts it.
                    commentHandler.removeCallbacks(runnableUpdateComment)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                        commentHandler.postDelayed(runnableUpdateComment, commentRefreshDelay)
                    // This broadcast is sent before the noDataMessage check, so it carries the
                    // list size from before any clearing.
                    var commentAction = Intent(Const.getInstance().refreshCommentCountListAction)
                    commentAction.putExtra(
                        Const.getInstance().extraFromIdentityer,
                        Const.getInstance().refreshCommentCountCode
                    )
                    commentAction.putExtra(
                        Const.getInstance().extraMediaId,
                        mediaModel.id
                    )
                    commentAction.putExtra(
                        Const.getInstance().extraCommentCount,
                        comments.size
                    )
                    LocalBroadcastManager.getInstance(this@DetailMediaActivity)
                        .sendBroadcast(commentAction)
                    // Only the noDataMessage error empties the list and sets the count to 0. Any
                    // other error keeps the last loaded comments.
                    if (ErrorMessage.equals(Const.getInstance().noDataMessage)) {
                        comments.clear()
                        txtComment.setText(comments.size.toString())
                    }
                    if (comments.size > 0) {
                        txtErrorMessage.setVisibility(View.GONE)
                        recyclerComment.setVisibility(View.VISIBLE)
                    } else {
                        txtErrorMessage.setVisibility(View.VISIBLE)
                        recyclerComment.setVisibility(View.GONE)
                    }
                }

                override fun onSuccess(arrData: ArrayList<CommentModel>, totalRecord: Int) {
                    // The list is replaced in place instead of reassigned, because the adapter
                    // holds this same list.
                    comments.clear()
                    comments.addAll(arrData)
                    commentAdapter.notifyDataSetChanged()
                    commentHandler.removeCallbacks(runnableUpdateComment)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                        commentHandler.postDelayed(runnableUpdateComment, commentRefreshDelay)
                    txtComment.setText(comments.size.toString())
                    val commentAction =
                        Intent(Const.getInstance().refreshCommentCountListAction)
                    commentAction.putExtra(
                        Const.getInstance().extraFromIdentityer,
                        Const.getInstance().refreshCommentCountCode
                    )
                    commentAction.putExtra(
                        Const.getInstance().extraMediaId,
                        mediaModel.id
                    )
                    commentAction.putExtra(
                        Const.getInstance().extraCommentCount,
                        comments.size
                    )
                    LocalBroadcastManager.getInstance(this@DetailMediaActivity)
                        .sendBroadcast(commentAction)
                    if (comments.size > 0) {
                        txtErrorMessage.setVisibility(View.GONE)
                        recyclerComment.setVisibility(View.VISIBLE)
                    } else {
                        txtErrorMessage.setVisibility(View.VISIBLE)
                        recyclerComment.setVisibility(View.GONE)
                    }
                }
            })
    }

    /**
     * Appends the comment locally before uploadComment runs, so it shows at once.
     */
    fun addComment(
        comment: String,
        mediaId: Int, context: Context
    ) {
        // Builds its own DatabaseHandler from the given context. The user stored as
        // signedInUserType becomes the comment's author.
        val dbHandler = DatabaseHandler(context)
        val userModel =
            dbHandler.getUserByFromType(
                Const.getInstance()
                    .signedInUserType
            )
        val commentAdded = CommentModel()
        commentAdded.text = comment
        commentAdded.mediaId = mediaId
        commentAdded.user = userModel
        // isPending is set before the comment reaches the list, and uploadComment receives this
        // same object.
        commentAdded.isPending = true
        comments.add(commentAdded)
        val pos: Int = comments.indexOf(commentAdded)
        commentAdapter.notifyItemInserted(pos)
        commentAdapter.notifyItemRangeChanged(pos, comments.size)
        // The input is cleared before the upload call, so from here the text exists only in
        // commentAdded.
        edtAddComment.getText().clear()
        commentAdapter.uploadComment(commentAdded)
        scrollView.fullScroll(130)
        if (comments.size > 0) {
            txtErrorMessage.setVisibility(View.GONE)
            recyclerComment.setVisibility(View.VISIBLE)
        } else {
            txtErrorMessage.setVisibility(View.VISIBLE)
            recyclerComment.setVisibility(View.GONE)
        }

    }

    private fun submitComment() {
        // Whitespace-only input is ignored, and the trimmed text is what gets stored: "  hi  "
        // becomes "hi".
        if (edtAddComment.getText().toString().trim().length != 0) {
            addComment(
                edtAddComment.getText().toString().trim(), mediaModel.id,
                this
            )
        }
    }

    /**
     * With sourceType savedType, the file path is built from folderPaths[0] + fileNames[0] and
     * shared directly, with no permission request or download. onCreate hides the download
     * controls in that case.
     */
    private fun downloadWithPermission(code: Int) {
        if (sourceType == Const.getInstance().savedType) {
            Utils.getInstance().shareVideo(
                this,
                File(
                    mediaModel!!.folderPaths
                        .get(0) + mediaModel.fileNames.get(0)
                ),
                code
            )
        } else {
            // shareMedia runs only when requestPermission calls back onPermissionResult.
            requestPermission(object :
                ModelDelegate.PermissonDelegate {
                override fun onPermissionResult() {
                    shareMedia(code)
                }
            })
        }
    }

    /**
     * Every branch yields singleDownloadType, so the destination type does not depend on code.
     * Only the share step after download varies.
     */
    private fun shareMedia(code: Int) {
        var downloadType: Int
        downloadType =
            if (code == Const.getInstance().facebookShareCode || code == Const.getInstance()
                    .shareAllCode
            ) {
                Const.getInstance().singleDownloadType
            } else if (code == Const.getInstance()
                    .instagramShareCode || code == Const.getInstance()
                    .whatsAppShareCode
            ) {
                Const.getInstance().singleDownloadType
            } else if (mediaModel.fileNames.size > 1) {
                Const.getInstance().singleDownloadType
            } else {
                Const.getInstance().singleDownloadType
            }
        (startDownload(code, downloadType))
    }

    /**
     * Marks the model as downloading and starts DownloadHelper with the given destination type and
     * 0 as the fourth argument.
     */
    private fun startDownload(code: Int, destType: Int) {
        mediaModel!!.isDownloading = true
        DownloadHelper.instance!!.download(
            this,
            mediaModel,
            destType,
            0,
            object :
                ModelDelegate.DownloadDelegate {
                override fun onProgress(
                    progress: Float, lanvovanMediaModel: LanvovanMediaModel
                ) {
                    // The progress ring is looked up on every update, and the value is also kept
                    // in the model's downloadProgress.
                    val circleProgressBar = findViewById<CircularProgressBar>(R.id.circleProgressBar)
                    circleProgressBar.setProgress(progress)
                    mediaModel!!.downloadProgress = progress
                }

                override fun onDownloadStatus(
                    status: Boolean,
                    lanvovanMediaModel: LanvovanMediaModel
                ) {
                    // Resets the ring to 0, shows the failure toast and clears the model's
                    // download state.
                    val circleProgressBar = findViewById<CircularProgressBar>(R.id.circleProgressBar)
                    circleProgressBar.setProgress(0f)
                    Utils.getInstance()
                        .showToast(this@DetailMediaActivity, "Download failed")
                    mediaModel!!.isDownloading = false
                    mediaModel.downloadProgress = 0f
                }

                override fun onDownloadComplete(
                    bool: Boolean,
                    sourceFile: File?, lanvovanMediaModel: LanvovanMediaModel
                ) {
                    // When bool is false, the ring resets and "Download completed" shows. When
                    // bool is true, "Already downloaded" shows and the ring is left as it is.
                    if (!bool) {
                        val circleProgressBar = findViewById<CircularProgressBar>(R.id.circleProgressBar)
                        circleProgressBar.setProgress(0f)
                        Utils.getInstance().showSnackBar(
                            imgDownload,
                            "Download completed"
                        )
                    } else {
                        Utils.getInstance().showSnackBar(
                            imgDownload,
                            "Already downloaded"
                        )
                    }
                    // downloadOnlyCode comes from the download button, which only saves the
                    // file. Every other code passes the result to shareVideo.
                    if (code != Const.getInstance().downloadOnlyCode) {
                        Utils.getInstance().shareVideo(
                            this@DetailMediaActivity,
                            sourceFile!!, code
                        )
                    }
                    // Both outcomes end with isDownloading false and progress 0, the same reset
                    // that onDownloadStatus does.
                    mediaModel.isDownloading = false
                    mediaModel.downloadProgress = 0f
                }
            })
    }
}
