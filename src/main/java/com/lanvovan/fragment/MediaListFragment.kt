/*
 * Shows one paged, autoplaying list of media for the list type held in identifier, and drives a
 * bottom share panel for downloading, sharing and reporting the selected item. Pages come from
 * GetMediaList into arrMediaList, which backs the adapter. Scrolling calls trackVisibleItems,
 * which picks the most visible row to play, requests the next page near the end and schedules a
 * view request. A row click stores selectedPos and selectedIndex and then either opens the panel
 * or goes straight to requestDownload. requestDownload checks login and permission before
 * shareMedia and startDownload run the download and update the row and the panel. Host activities
 * call updateReactions, onBackPressed and scrollToTop from outside.
 */
package com.lanvovan.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import cn.jzvd.Jzvd
import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.google.android.material.appbar.AppBarLayout
import com.lanvovan.DashboardActivity
import com.lanvovan.DetailMediaActivity
import com.lanvovan.LoginDialogActivity
import com.lanvovan.R
import com.lanvovan.ReportActivity
import com.lanvovan.SearchFilterActivity
import com.lanvovan.UserProfileActivity
import com.lanvovan.model.AppDataHandler
import com.lanvovan.model.UserModel
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.DownloadHelper
import com.lanvovan.modelList.ExtraApiList
import com.lanvovan.modelList.GetMediaList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import com.lanvovan.utils.NetworkConnectivity
import com.lanvovan.utils.Utils
import kotlinx.android.synthetic.main.fragment_lanvovan_list.view.*
import java.io.File
import java.io.Serializable
import java.util.Collections

class MediaListFragment : Fragment() {

    private lateinit var rootView: View
    /**
     * Selects which list is loaded and how it behaves; it is compared against the type constants
     * in Const, such as postsType, likedType, savedType and historyType.
     */
    private var identifier = 0
    /**
     * Last page number requested; getDataByIdentifyer increments it before each call, so the first
     * load asks for page 1.
     */
    private var currentPage = 0
    /**
     * True while a page request is in flight, so trackVisibleItems does not start a second one.
     */
    private var loading = false
    /**
     * Derived from the server total in onSuccess; more pages are requested only while it is at
     * least currentPage.
     */
    private var pageCount = 0
    private lateinit var mediaLIstadapter: LanvovanMediaListAdapter
    private var userModel = UserModel()
    private var arrMediaList = ArrayList<LanvovanMediaModel>()
    /**
     * Adapter position and item index of the row the panel and the download act on; -1 means no
     * row is selected, which hideShareMenu restores.
     */
    private var selectedPos = -1
    private var selectedIndex = -1
    /**
     * Measured height of the share panel, used as its off-screen translation.
     */
    private var shareHeight = 0
    /**
     * Whether the share panel is open; onBackPressed closes it before anything else.
     */
    private var shareOpen = false
    private val handler = Handler()
    /**
     * Pending delayed view request posted after scrolling stops; kept so the next measured scroll
     * or onPause can cancel it.
     */
    private var loadRunnable: Runnable? = null

    // The arguments keep the identifier and user for a fragment that the system re-creates.
    fun newInstance(i: Int): MediaListFragment {
        val f = MediaListFragment()
        f.identifier = i
        f.arguments = Bundle().apply { putInt("identifier", i) }
        return f
    }

    /**
     * Same as the other overload, but it also stores the user both in the field and in the
     * arguments, so onCreateView can read it back after re-creation.
     */
    fun newInstance(i: Int, userModel: UserModel): MediaListFragment {
        val f = MediaListFragment()
        f.identifier = i
        f.userModel = userModel
        f.arguments = Bundle().apply { putInt("identifier", i); putSerializable("user", userModel) }
        return f
    }

    fun updateReactions(code: Int, mediaId: Int, count: Int) {
        try {
            if (arrMediaList.size > 0) {
                for (j in arrMediaList.indices) {
                    if (arrMediaList[j].id == mediaId) {
                        // For refreshLikesCode an off-screen row has a null holder, so the first
                        // !! throws into the catch and nothing is redrawn or changed.
                        val holder = rootView.recyclerMediaList.findViewHolderForAdapterPosition(j)
                        val itemView = holder?.itemView
                        // For refreshLikesCode, the like and dislike icons are redrawn from the
                        // local database. Any other code updates the comment count to count.
                        if (code == Const.instance!!.refreshLikesCode) {
                            // Each hasLike check builds a new DatabaseHandler on the host activity
                            // and queries by media id and reaction type.
                            if (DatabaseHandler(activity!!).hasLike(
                                    arrMediaList[j].id,
                                    Const.instance!!.likedType
                                )
                            ) {
                                // With a local like entry the shown count is the model's likes
                                // plus one, e.g. likes 10 shows 11; the model's likes field itself
                                // is not changed here.
                                itemView?.findViewById<ImageView>(R.id.imgLike)!!.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        context!!.resources,
                                        R.drawable.ic_like,
                                        null
                                    )
                                )
                                itemView?.findViewById<TextView>(R.id.txtLikes)!!
                                    .setText((arrMediaList[j].likes + 1).toString())
                            } else {
                                itemView?.findViewById<ImageView>(R.id.imgLike)!!.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        context!!.resources,
                                        R.drawable.ic_unlike,
                                        null
                                    )
                                )
                                itemView?.findViewById<TextView>(R.id.txtLikes)!!
                                    .setText(arrMediaList[j].likes.toString())
                            }
                            if (DatabaseHandler(activity!!).hasLike(
                                    arrMediaList[j].id,
                                    Const.instance!!.dislikedType
                                )
                            ) {
                                itemView?.findViewById<ImageView>(R.id.imgDisLike)!!.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        context!!.resources,
                                        R.drawable.ic_disliked,
                                        null
                                    )
                                )
                                // Same rule for the dislike count: the model's dislikes plus one
                                // while the dislikedType entry exists.
                                itemView?.findViewById<TextView>(R.id.txtDislike)!!
                                    .setText((arrMediaList[j].dislikes + 1).toString())
                            } else {
                                itemView?.findViewById<ImageView>(R.id.imgDisLike)!!.setImageDrawable(
                                    ResourcesCompat.getDrawable(
                                        context!!.resources,
                                        R.drawable.ic_dislike,
                                        null
                                    )
                                )
                                itemView?.findViewById<TextView>(R.id.txtDislike)!!
                                    .setText(arrMediaList[j].dislikes.toString())
                            }
                        } else {
                            // commentCount is set before the view is touched, so the model updates even
                            // when the row is off screen. There, holder is null and the !! below
                            // throws into the catch.
                            arrMediaList[j].commentCount = count
                            itemView?.findViewById<TextView>(R.id.txtComment)!!.text = count.toString()
                        }
                        // Stops at the first item whose id matches.
                        break
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the open share panel consumed the back press, so the host skips its own
     * back handling; otherwise it returns false.
     */
    fun onBackPressed(): Boolean {
        if (shareOpen) {
            hideShareMenu()
            return true
        }
        return false
    }

    fun scrollToTop() {
        rootView.recyclerMediaList.scrollToPosition(0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Values from the arguments take precedence over fields set by newInstance; a missing
        // identifier keeps the current value, and a missing or null user keeps the current
        // userModel.
        arguments?.let { identifier = it.getInt("identifier", identifier); userModel = it.getSerializable("user") as UserModel? ?: userModel }
        rootView = inflater.inflate(R.layout.fragment_lanvovan_list, container, false)
        // setupRecycler must run before the first load, because the load callbacks use the
        // lateinit adapter.
        setupRecycler()
        // The initial load shows the full-screen loader and appends page 1 without clearing.
        getDataByIdentifyer(true, false)

        // Runs once after the first layout. It records the panel height, detaches itself, slides
        // the panel down by that height and only then makes it visible, so the panel stays hidden
        // below the list until showShareMenu moves it to 0.
        rootView.clShare.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                shareHeight = rootView.clShare.measuredHeight
                rootView.clShare.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rootView.clShare.animate().translationY(shareHeight.toFloat()).withEndAction {
                    rootView.clShare.visibility = View.VISIBLE
                }.start()
            }
        })

        rootView.recyclerMediaList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The AbsListView constants share their values with RecyclerView's dragging and
                // settling states, so the else branch is reached when scrolling comes to rest.
                // Only then is trackVisibleItems told the scroll has ended, which lets it schedule
                // a view request.
                when (newState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> Log.e("Scrolled", "SCROLL_STATE_TOUCH_SCROLL")
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> Log.e("Scrolled", "SCROLL_STATE_FLING")
                    else -> {
                        Log.e("Scrolled", "Else")
                        trackVisibleItems(true)
                    }
                }
            }
            // Every scroll step re-evaluates the most visible row without scheduling a view
            // request, and adjusts the app bar shadow.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                trackVisibleItems(false)
                updateAppBarElevation()
            }
        })

        setupClickListeners()

        val dividerItemDecoration = DividerItemDecoration(context!!, RecyclerView.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activity!!, R.drawable.bg_divider)!!)
        rootView.recyclerMediaList.addItemDecoration(dividerItemDecoration)

        // Only the posts, liked and saved lists react to removal: the host's counter is set to the
        // current list size, and the empty text appears once the list is empty.
        if (identifier == Const.instance!!.postsType || identifier == Const.instance!!.likedType || identifier == Const.instance!!.savedType) {
            Log.e("fromIdentifyer : ", identifier.toString())
            mediaLIstadapter.setItemRemovedListener(object : ModelDelegate.ItemRemoved {
                override fun onItemRemoved() {
                    if (activity is UserProfileActivity) (activity as UserProfileActivity).updateCountText(identifier, arrMediaList.size)
                    if (arrMediaList.size <= 0) updateEmptyText()
                }
            })
        }

        // For savedType, the download and report controls are hidden and sharing uses a local
        // file (see requestDownload).
        val vis = if (identifier == Const.instance!!.savedType) View.GONE else View.VISIBLE
        rootView.imgDownload.visibility = vis
        rootView.txtDownload.visibility = vis
        rootView.circleProgressBar.visibility = vis
        rootView.imgReport.visibility = vis
        rootView.txtReport.visibility = vis

        // Pull to refresh restarts paging. With currentPage at 0 the request asks for page 1, and
        // clear = true makes onSuccess drop the old items before appending. The shared
        // AppDataHandler list is emptied as well.
        rootView.swipeToRefrash.setOnRefreshListener {
            currentPage = 0
            AppDataHandler.instance!!.mediaList.clear()
            getDataByIdentifyer(false, true)
        }

        return rootView
    }

    private fun setupClickListeners() {
        // Tapping the dimmed overlay closes the panel, like the back key.
        rootView.viewDisable.setOnClickListener { hideShareMenu() }
        // Each panel button passes its share code to requestDownload, which acts on the row stored
        // in selectedPos.
        rootView.imgDownload.setOnClickListener { requestDownload(Const.instance!!.sharePanelCode) }
        rootView.imgAllShare.setOnClickListener { requestDownload(Const.instance!!.shareAllCode) }
        rootView.imgFbShare.setOnClickListener { requestDownload(Const.instance!!.facebookShareCode) }
        rootView.imgWaShare.setOnClickListener { requestDownload(Const.instance!!.whatsAppShareCode) }
        rootView.imgInstaShare.setOnClickListener { requestDownload(Const.instance!!.instagramShareCode) }
        // Report sends the selected model to ReportActivity, so selectedPos must still point at a
        // row; that holds while the panel is open after a row click.
        rootView.imgReport.setOnClickListener {
            startActivity(Intent(activity!!, ReportActivity::class.java).putExtra(Const.instance!!.extraLanvovanMediaModel, arrMediaList[selectedPos] as Serializable))
        }
    }

    private fun setupRecycler() {
        // The adapter is handed arrMediaList, which getDataByIdentifyer fills before calling the
        // adapter's notify methods, together with the two click callbacks below.
        mediaLIstadapter = LanvovanMediaListAdapter(identifier, activity!!, rootView.recyclerMediaList, arrMediaList, object : ModelDelegate.ItemClick {
            override fun onItemClick(code: Int, position: Int, index: Int) {
                // Position and index are stored first, because showShareMenu, requestDownload and
                // the download callbacks read them from the fields.
                selectedPos = position
                selectedIndex = index
                // sharePanelCode opens the share panel. Every other code goes straight to
                // requestDownload.
                if (code != Const.instance!!.sharePanelCode) {
                    // Playback stops before a direct download or share starts.
                    Jzvd.releaseAllVideos()
                    requestDownload(code)
                } else showShareMenu(position)
            }

            // Opening an item passes the model and the list type to DetailMediaActivity under
            // request code 100.
            override fun onItemClick(code: Int, model: LanvovanMediaModel) {
                val intent = Intent(context, DetailMediaActivity::class.java)
                intent.putExtra(Const.instance!!.extraLanvovanMediaModel, model)
                intent.putExtra(Const.instance!!.extraFromIdentityer, identifier)
                startActivityForResult(intent, 100)
            }
        })
        rootView.recyclerMediaList.layoutManager = LinearLayoutManager(activity!!)
        rootView.recyclerMediaList.itemAnimator = DefaultItemAnimator()
        rootView.recyclerMediaList.adapter = mediaLIstadapter
    }

    // Finds the most visible row to autoplay and loads the next page near the end of the list.
    @SuppressLint("UseSparseArrays")
    private fun trackVisibleItems(scrolled: Boolean) {
        val linearLayoutManager = rootView.recyclerMediaList.layoutManager as LinearLayoutManager
        val firstVis = linearLayoutManager.findFirstVisibleItemPosition()
        val lastVis = minOf(linearLayoutManager.findLastVisibleItemPosition(), arrMediaList.size - 1) // not the load-more row
        val recRect = Rect()
        // Row and list bounds are compared in the same global screen coordinates.
        rootView.recyclerMediaList.getGlobalVisibleRect(recRect)
        val percentMap = HashMap<Int, Int>()

        // An empty list gives lastVis = -1, so no row is measured and the method does nothing
        // further.
        if (firstVis <= lastVis) {
            var i = firstVis
            while (true) {
                val itemRect = Rect()
                // If a row in range has no laid-out view, the whole method returns and skips
                // playback, paging and the view request.
                val view = linearLayoutManager.findViewByPosition(i) ?: return
                view.getGlobalVisibleRect(itemRect)
                // The visible share is measured from the list edge that the row crosses, relative
                // to the row's height. A row with top 1000 and height 400 in a list ending at 1200
                // gives (1200 - 1000) * 100 / 400 = 50. Rows wholly inside the list give 100 or
                // more and are capped at 100.
                val percent = if (itemRect.bottom >= recRect.bottom) ((recRect.bottom - itemRect.top) * 100) / linearLayoutManager.findViewByPosition(i)!!.height
                else ((itemRect.bottom - recRect.top) * 100) / linearLayoutManager.findViewByPosition(i)!!.height
                percentMap[i] = if (percent > 100) 100 else percent
                if (i == lastVis) break
                i++
            }
        }

        if (percentMap.size > 0) {
            var maxPos = firstVis
            // The highest percentage wins, and maxPos starts at firstVis. When rows tie, the key
            // visited last in the map's iteration is kept.
            val maxPer = Collections.max(percentMap.values)
            for (map in percentMap) if (map.value == maxPer) maxPos = map.key

            // Any earlier pending view request is cancelled, so a request is sent only if the list
            // stays still for the full delay.
            loadRunnable?.let { handler.removeCallbacks(it) }

            // Loads the next page when the chosen row is within the last six items; e.g. with 20
            // items, maxPos 14 qualifies since 14 > 13. The saved and liked lists never page here,
            // and a request already in flight blocks another one.
            if (maxPos > arrMediaList.size - 7 && !loading && !(identifier == Const.instance!!.savedType || identifier == Const.instance!!.likedType)) {
                // Paging stops once currentPage has passed pageCount.
                if (pageCount >= currentPage) {
                    loading = true
                    // The load-more row is shown before the request and hidden again in both
                    // callbacks.
                    mediaLIstadapter.showLoadMore()
                    getDataByIdentifyer(false, false)
                }
            }

            // Only rows whose status equals playableStatus are played or counted. Other rows leave
            // the previous player state untouched.
            if (arrMediaList[maxPos].status == Const.instance!!.playableStatus) {
                // The adapter plays the chosen row and is told whether scrolling has ended.
                mediaLIstadapter.playVideo(scrolled, maxPos, rootView.recyclerMediaList)

                if (scrolled) {
                    // After 5000 ms at rest, the view request for the chosen row is sent through
                    // ExtraApiList. Any later trackVisibleItems call that measures rows, or
                    // onPause, cancels it first.
                    loadRunnable = Runnable {
                        ExtraApiList.instance!!.callExtraApi(arrMediaList[maxPos], Const.instance!!.viewRequest)
                    }
                    handler.postDelayed(loadRunnable!!, 5000)
                }
            }
        }
    }

    private fun getDataByIdentifyer(first: Boolean, clear: Boolean) {
        // first only controls the full-screen loader; later pages rely on the load-more row or the
        // refresh spinner.
        if (first) rootView.progressLoader.visibility = View.VISIBLE
        loading = true
        // The page number is advanced before the call and rolled back in onError, so a retry
        // asks for the same page again.
        currentPage++
        rootView.txtError.visibility = View.GONE

        // The request carries the list type, page, host activity and userModel; results arrive in
        // one of the two callbacks below.
        GetMediaList.instance!!.loadMediaList(identifier, currentPage, activity!!, userModel, object : ModelDelegate.ApiDelegate<LanvovanMediaModel> {
            override fun onSuccess(arrData: ArrayList<LanvovanMediaModel>, total: Int) {
                loading = false
                rootView.swipeToRefrash.isRefreshing = false
                // clear drops the old items before appending, as pull to refresh needs.
                if (clear) {
                    arrMediaList.clear()
                    mediaLIstadapter.notifyDataSetChanged()
                }
                // New items are appended, and the adapter is told of the inserted range starting
                // at the old size; e.g. 20 old items and 10 new ones notify positions 20 to 29.
                val size = arrMediaList.size
                arrMediaList.addAll(arrData)
                mediaLIstadapter.notifyItemRangeInserted(size, arrData.size)
                // For the profile lists the host's counter gets the server's total, not the number
                // of loaded items.
                if (identifier == Const.instance!!.likedType || identifier == Const.instance!!.postsType || identifier == Const.instance!!.savedType) {
                    if (activity is UserProfileActivity) (activity as UserProfileActivity).updateCountText(identifier, total)
                }
                // The division is done on whole numbers before the ceiling, so a total of 45 with
                // a pageSize of 10 gives 4.
                pageCount = Math.ceil((total / Const.instance!!.pageSize).toDouble()).toInt()
                mediaLIstadapter.hideLoadMore()
                rootView.progressLoader.visibility = View.GONE
            }

            // The empty text shows only if no items are loaded. Retry is offered only when the
            // device has no network, and it repeats the call with the same first and clear flags.
            override fun onError(ErrorMessage: String) {
                loading = false
                currentPage--
                rootView.swipeToRefrash.isRefreshing = false
                mediaLIstadapter.hideLoadMore()
                updateEmptyText()
                if (!NetworkConnectivity.isNetworkAvailable()) {
                    Utils.instance!!.showSnackBarWithAction(rootView, "No internet", "Retry", false, View.OnClickListener { getDataByIdentifyer(first, clear) })
                }
                rootView.progressLoader.visibility = View.GONE
            }
        })
    }

    private fun updateEmptyText() {
        // Does nothing while items exist. The when branches compare against the Const values in
        // order, and the first match wins, falling back to noDataMessage.
        if (arrMediaList.size <= 0) {
            rootView.txtError.visibility = View.VISIBLE
            val c = Const.instance!!
            rootView.txtError.text = when (identifier) {
                c.savedType -> "No Saved"
                c.likedType -> "No Liked"
                c.historyType -> "No History"
                c.postsType -> "No Post"
                else -> c.noDataMessage
            }
        }
    }

    private fun requestDownload(code: Int) {
        if (identifier == Const.instance!!.savedType) {
            // The file path is folderPaths[0] followed by fileNames[0]. Both lists must be non-empty and
            // selectedPos valid, and no login is required on this path.
            Utils.instance!!.shareVideo(activity!!, File(arrMediaList[selectedPos].folderPaths[0] + arrMediaList[selectedPos].fileNames[0]), code)
        } else {
            // With no stored user the login screen opens instead of the permission request.
            if (DatabaseHandler(activity!!).getUserByFromType(Const.instance!!.signedInUserType).userId != Const.instance!!.noUserId) {
                // The permission callback runs shareMedia with the same code once the host reports
                // a result.
                val del = object : ModelDelegate.PermissonDelegate {
                    override fun onPermissionResult() = shareMedia(code)
                }
                // Only these three host activities can request the permission; in any other host
                // nothing happens.
                when (activity) {
                    is DashboardActivity -> (activity as DashboardActivity).requestPermission(del)
                    is UserProfileActivity -> (activity as UserProfileActivity).requestPermission(del)
                    is SearchFilterActivity -> (activity as SearchFilterActivity).requestPermission(del)
                }
            } else startActivityForResult(Intent(activity!!, LoginDialogActivity::class.java), 101)
        }
    }

    private fun shareMedia(code: Int) {
        // Share codes download a single file, which onDownloadComplete then shares. Other codes
        // also get singleDownloadType, whatever the number of fileNames.
        if (code == Const.instance!!.facebookShareCode || code == Const.instance!!.shareAllCode
            || code == Const.instance!!.instagramShareCode || code == Const.instance!!.whatsAppShareCode
        ) {
            startDownload(code, Const.instance!!.singleDownloadType)
        } else {
            val downloadType = if (arrMediaList[selectedPos].fileNames.size > 1) Const.instance!!.singleDownloadType
            else Const.instance!!.singleDownloadType
            startDownload(code, downloadType)
        }
    }

    private fun showShareMenu(pos: Int) {
        // Opens the panel: the overlay blocks the list, the panel slides from shareHeight up to 0
        // over 150 ms, playback stops and the panel's progress ring starts at 0.
        shareOpen = true
        rootView.viewDisable.visibility = View.VISIBLE
        rootView.clShare.animate().translationY(0f).setDuration(150).start()
        Jzvd.releaseAllVideos()
        rootView.circleProgressBar.setProgress(0f)
    }

    private fun hideShareMenu() {
        shareOpen = false
        // After the selection is cleared, any later use of selectedPos sees -1 until the next row
        // click.
        selectedPos = -1
        selectedIndex = -1
        rootView.viewDisable.visibility = View.GONE
        // Slides the panel back down by its measured height over 100 ms.
        rootView.clShare.animate().translationY(shareHeight.toFloat()).setDuration(100).start()
        rootView.circleProgressBar.setProgress(0f)
    }

    fun updateAppBarElevation() {
        try {
            // The elevation follows the scroll offset in pixels. Above 100 it is 16; otherwise it
            // is offset * 16 / 100 in whole numbers, e.g. an offset of 50 gives 8.
            val view = rootView.recyclerMediaList.computeVerticalScrollOffset()
            if (view > 100) {
                // Each host looks up its app bar by a different id; in any other host the method
                // returns without a change.
                val appBarLayout: AppBarLayout = when (requireActivity()) {
                    is DashboardActivity -> (requireActivity() as DashboardActivity).findViewById(R.id.appBar)
                    is UserProfileActivity -> (requireActivity() as UserProfileActivity).findViewById(R.id.userProfileAppBar)
                    is SearchFilterActivity -> (requireActivity() as SearchFilterActivity).findViewById(R.id.searchFilterAppBar)
                    else -> return
                }
                ViewCompat.setElevation(appBarLayout, 16f)
            } else {
                val y = (view * 16) / 100
                val appBarLayout: AppBarLayout = when (requireActivity()) {
                    is DashboardActivity -> (requireActivity() as DashboardActivity).findViewById(R.id.appBar)
                    is UserProfileActivity -> (requireActivity() as UserProfileActivity).findViewById(R.id.userProfileAppBar)
                    is SearchFilterActivity -> (requireActivity() as SearchFilterActivity).findViewById(R.id.searchFilterAppBar)
                    else -> return
                }
                ViewCompat.setElevation(appBarLayout, y.toFloat())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Playback stops when the fragment is no longer visible to the user.
        if (!isVisibleToUser) Jzvd.releaseAllVideos()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen stops playback and cancels a pending view request.
        Jzvd.releaseAllVideos()
        loadRunnable?.let { handler.removeCallbacks(it) }
    }

    private fun startDownload(code: Int, downloadType: Int) {
        var v: View? = null
        try {
            // v keeps the row view found at the start. When the row is not laid out, v stays null
            // and the row updates in the callbacks are skipped.
            if (arrMediaList.size > selectedPos) {
                // While the download runs, isDownloading is set and the row's share icon is hidden.
                // The status and complete callbacks restore both.
                arrMediaList[selectedPos].isDownloading = true
                val holder = rootView.recyclerMediaList.findViewHolderForAdapterPosition(selectedPos)
                v = holder?.itemView
                v?.findViewById<ImageView>(R.id.imgShare)?.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The download uses the selected model and selectedIndex as they are at this moment, and
        // the callbacks below receive that model back.
        DownloadHelper.instance!!.download(activity!!, arrMediaList[selectedPos], downloadType, selectedIndex, object : ModelDelegate.DownloadDelegate {
            override fun onProgress(progress: Float, lanvovanMediaModel: LanvovanMediaModel) {
                // The panel ring shows progress only while DownloadHelper's current media is the
                // row still selected; otherwise it is reset to 0.
                if (arrMediaList.size > selectedPos && selectedPos != -1) {
                    val h = DownloadHelper.instance!!
                    val c = rootView.circleProgressBar
                    if (h.currentMediaId != -1 && h.currentMediaId == arrMediaList[selectedPos].id) c.setProgress(progress)
                    else c.setProgress(0f)
                }
                try {
                    // The progress is the downloading item's, whichever row is selected now.
                    if (arrMediaList.size > selectedPos) {
                        // The progress is stored on the model as well as shown on the row's ring.
                        lanvovanMediaModel.downloadProgress = progress
                        v?.findViewById<CircularProgressBar>(R.id.downloadProgress)?.setProgress(lanvovanMediaModel.downloadProgress)
                        v?.findViewById<View>(R.id.downloadProgress)?.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    try {
                        // Fallback: the list item with the same id gets the progress.
                        for (j in arrMediaList.indices) {
                            if (arrMediaList[j].id == lanvovanMediaModel.id) {
                                arrMediaList[j].downloadProgress = progress
                                v?.findViewById<CircularProgressBar>(R.id.downloadProgress)?.setProgress(arrMediaList[j].downloadProgress)
                                v?.findViewById<View>(R.id.downloadProgress)?.visibility = View.VISIBLE
                                break
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    e.printStackTrace()
                }
            }

            override fun onDownloadStatus(status: Boolean, lanvovanMediaModel: LanvovanMediaModel) {
                // A status of true means another download is running and false means it failed.
                // Either way the panel ring resets.
                rootView.circleProgressBar.setProgress(0f)
                if (status) Utils.instance!!.showSnackBar(rootView.clShare, "Please wait until another download")
                else Utils.instance!!.showToast(activity!!, "Download failed")
                if (arrMediaList.size > selectedPos) {
                    try {
                        lanvovanMediaModel.isDownloading = false
                        lanvovanMediaModel.downloadProgress = 0.0f
                        v?.findViewById<CircularProgressBar>(R.id.downloadProgress)?.setProgress(lanvovanMediaModel.downloadProgress)
                    } catch (e: Exception) {
                        try {
                            for (j in arrMediaList.indices) {
                                if (arrMediaList[j].id == lanvovanMediaModel.id) {
                                    arrMediaList[j].isDownloading = false
                                    arrMediaList[j].downloadProgress = 0.0f
                                    v?.findViewById<CircularProgressBar>(R.id.downloadProgress)?.setProgress(arrMediaList[j].downloadProgress)
                                    v?.findViewById<View>(R.id.downloadProgress)?.visibility = View.INVISIBLE
                                    v?.findViewById<ImageView>(R.id.imgShare)?.visibility = View.VISIBLE
                                    break
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                        e.printStackTrace()
                    }
                }
                // These two steps run in every case, restoring the share icon and hiding the row's
                // ring.
                v?.findViewById<ImageView>(R.id.imgShare)?.visibility = View.VISIBLE
                v?.findViewById<View>(R.id.downloadProgress)?.visibility = View.INVISIBLE
            }

            override fun onDownloadComplete(status: Boolean, videoFilePath: File?, lanvovanMediaModel: LanvovanMediaModel) {
                // A status of false shows a completion toast and resets the ring. A status of true
                // with sharePanelCode shows an already-downloaded toast instead.
                if (!status) {
                    rootView.circleProgressBar.setProgress(0f)
                    Utils.instance!!.showToast(activity!!, "Download completed")
                } else if (code == Const.instance!!.sharePanelCode) Utils.instance!!.showToast(activity!!, "Already downloaded")
                // Any code other than sharePanelCode shares the resulting file, so videoFilePath
                // must be non-null here.
                if (code != Const.instance!!.sharePanelCode) Utils.instance!!.shareVideo(activity!!, videoFilePath!!, code)
                // The model and the row are reset as in onDownloadStatus.
                try {
                    if (arrMediaList.size > selectedPos) {
                        lanvovanMediaModel.isDownloading = false
                        lanvovanMediaModel.downloadProgress = 0.0f
                        v?.findViewById<CircularProgressBar>(R.id.downloadProgress)?.setProgress(lanvovanMediaModel.downloadProgress)
                        v?.findViewById<View>(R.id.downloadProgress)?.visibility = View.INVISIBLE
                        v?.findViewById<ImageView>(R.id.imgShare)?.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    // Fallback as in onProgress: the model is found by its position field.
                    try {
                        for (j in arrMediaList.indices) {
                            if (arrMediaList[j].id == lanvovanMediaModel.id) {
                                arrMediaList[j].isDownloading = false
                                arrMediaList[j].downloadProgress = 0.0f
                                v?.findViewById<CircularProgressBar>(R.id.downloadProgress)?.setProgress(arrMediaList[j].downloadProgress)
                                v?.findViewById<View>(R.id.downloadProgress)?.visibility = View.INVISIBLE
                                v?.findViewById<ImageView>(R.id.imgShare)?.visibility = View.VISIBLE
                                break
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                    e.printStackTrace()
                }
            }
        })
    }
}
