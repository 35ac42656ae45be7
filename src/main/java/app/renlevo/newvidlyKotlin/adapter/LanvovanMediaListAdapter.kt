/*
 * Binds each media item to a row showing title, owner, media, reaction counts, share and delete
 * controls, and drives autoplay for the list. A row of one file shows imgMedia or videoPlayer
 * through bindMedia. A row of several files hands them to a MediaAdapter in a horizontal snapping
 * sub-list, and that sub-list's MediaScrollListener reports the visible file back through play.
 * Reactions are read from and written to the local DatabaseHandler, and clicks go out to itemClick
 * with Const codes. playingPosition is shared by onBindViewHolder, playVideo and play: it keeps a
 * started row from being restarted, and it is cleared when that row is rebound.
 */
package app.renlevo.newvidlyKotlin.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.hashtag.utils.MyPrefrance
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.R
import com.lanvovan.UserProfileActivity
import com.lanvovan.adapter.MediaAdapter
import com.lanvovan.model.LanvovanMediaModel
import com.lanvovan.modelList.ExtraApiList
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const
import kotlinx.android.synthetic.main.list_item_media.view.*
import kotlinx.android.synthetic.main.list_item_sub_media.view.*

/**
 * The rows of every media list. mediaType is the list's identifier (a category id or a Const code:
 * likedType liked, savedType saved files, postsType a user's posts, historyType
 * history). The last row is a spinner while showLoadMore is in effect.
 */
class LanvovanMediaListAdapter(
    val mediaType: Int, val context: Activity, recyclerView: RecyclerView,
    val mediaList: ArrayList<LanvovanMediaModel>, private val itemClick: ModelDelegate.ItemClick
) : RecyclerView.Adapter<LanvovanMediaListAdapter.ViewHolder>() {

    var itemRemovedListener: ModelDelegate.ItemRemoved? = null
        private set
    // Whether the extra spinner row is counted. The guarded toggles below keep each notify call
    // matched to a real change in getItemCount.
    private var loadMore = false
    // The row whose player playVideo last started; -1 once that row is rebound.
    private var playingPosition = -1
    // Opened with the activity. It holds the local likes and dislikes and the signed-in user that
    // binding and toggling read.
    private val db = DatabaseHandler(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Set for a row of several files: the sub-list's adapter and its scroll listener.
        internal var mediaAdapter: MediaAdapter? = null
        internal var scrollListener: RecyclerView.OnScrollListener? = null
    }

    fun setItemRemovedListener(listener: ModelDelegate.ItemRemoved) {
        itemRemovedListener = listener
    }

    fun showLoadMore() {
        if (loadMore) return
        loadMore = true
        // The spinner row sits just after the last model: with 10 models it is inserted at
        // position 10.
        notifyItemInserted(mediaList.size)
    }

    fun hideLoadMore() {
        if (!loadMore) return
        loadMore = false
        // The removed position is computed from the current size, so mediaList must not have grown
        // since showLoadMore.
        notifyItemRemoved(mediaList.size)
    }

    // For example, 10 models with loadMore on give 11 rows, and the last is the spinner.
    override fun getItemCount() = mediaList.size + if (loadMore) 1 else 0

    // Type 0 is a media row and type 1 is the spinner row past the models.
    override fun getItemViewType(position: Int) = if (position < mediaList.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == 1) return ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_load_more, parent, false))
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_media, parent, false))
        // The layout manager and snap helper are attached once per created holder, so rebinding
        // only swaps the sub-list's adapter. The snap helper makes each file a full page.
        holder.itemView.recyclerSubMedia.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(holder.itemView.recyclerSubMedia)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The spinner row has nothing to bind.
        if (position >= mediaList.size) return
        // A rebound row's player is set up anew, so it no longer plays what playVideo started.
        if (position == playingPosition) playingPosition = -1
        val c = Const.instance
        val model = mediaList[position]
        val v = holder.itemView

        // As on the detail screen: no title when null, empty or containing "null".
        val title = model.title
        v.txtMediaTitle.visibility = if (title != null && title.isNotEmpty() && !title.contains("null")) View.VISIBLE else View.GONE
        v.txtMediaTitle.text = title

        // Owner: the name, the picture at avatarFolder + "40pc/" + avatarName.
        val owner = model.owner
        v.imgOwnerPic.visibility = if (owner != null) View.VISIBLE else View.GONE
        // The name follows the picture's visibility, so both hide together when there is no owner.
        v.txtOwnerName.visibility = v.imgOwnerPic.visibility
        v.txtOwnerName.text = owner?.name
        // With no owner or avatar name, Glide loads the placeholder drawable itself, and a failed
        // load also falls back to it.
        Glide.with(context).load(if (owner?.avatarName != null) owner.avatarFolder + "40pc/" + owner.avatarName else R.drawable.ic_placeholder_user)
            .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.ic_placeholder_user).error(R.drawable.ic_placeholder_user))
            .into(v.imgOwnerPic)
        v.imgOwnerPic.setOnClickListener {
            context.startActivity(Intent(context, UserProfileActivity::class.java).putExtra(c.extraUserInfo, owner))
        }

        // Media: images keep their ratio, the rest is at most 1.2 times as tall as wide.
        var ratio = if (model.width > 0 && model.height > 0) model.height.toFloat() / model.width else 1f
        // For example, a 1080 by 1920 video gives about 1.78 and is clamped to 1.2, while an image
        // of the same size keeps 1.78. A missing width or height gives a square.
        if (model.mediaTypes.getOrNull(0) != c.imageMediaType && ratio > 1.2f) ratio = 1.2f
        // H,1:ratio has ConstraintLayout derive the height from the width: 1:1.2 on a 1000 px wide
        // row gives 1200 px.
        v.flMedia.layoutParams = (v.flMedia.layoutParams as ConstraintLayout.LayoutParams).apply { dimensionRatio = "H,1:$ratio" }
        // A recycled holder may still carry the listener of the row it showed before. Removing it
        // first keeps that old listener from driving this row's playback.
        holder.scrollListener?.let { v.recyclerSubMedia.removeOnScrollListener(it) }
        holder.scrollListener = null
        holder.mediaAdapter = null
        // For several files, the sub-list restarts at its first file, which matches the new
        // adapter's visiblePosition of 0.
        if (model.fileNames.size > 1) {
            v.imgMedia.visibility = View.GONE
            v.videoPlayer.visibility = View.GONE
            v.recyclerSubMedia.visibility = View.VISIBLE
            val adapter = MediaAdapter(this, holder, model)
            holder.mediaAdapter = adapter
            holder.scrollListener = MediaScrollListener(holder, adapter)
            v.recyclerSubMedia.adapter = adapter
            v.recyclerSubMedia.scrollToPosition(0)
            v.recyclerSubMedia.addOnScrollListener(holder.scrollListener!!)
        } else {
            v.recyclerSubMedia.visibility = View.GONE
            // Detaching the adapter drops the previous row's sub-list pages from the recycled
            // holder.
            v.recyclerSubMedia.adapter = null
            bindMedia(v.imgMedia, v.videoPlayer, model, 0, holder)
        }

        bindReactions(v, model)
        // The click handlers read holder.adapterPosition when fired rather than the bound
        // position, so they still reach the right model after rows above are removed.
        v.imgLike.setOnClickListener { toggleReaction(holder, c.likedType, c.dislikedType, c.likeRequest) }
        v.imgDisLike.setOnClickListener { toggleReaction(holder, c.dislikedType, c.likedType, c.dislikeRequest) }
        v.setOnClickListener { openDetail(holder) }
        v.txtComment.setOnClickListener { openDetail(holder) }

        // While the row's download runs (isDownloading), its progress replaces the share icon.
        v.imgShare.visibility = if (model.isDownloading) View.INVISIBLE else View.VISIBLE
        v.downloadProgress.visibility = if (model.isDownloading) View.VISIBLE else View.INVISIBLE
        v.downloadProgress.setProgress(model.downloadProgress)
        v.imgShare.setOnClickListener {
            // The share panel gets the row and the file now on screen. A single-file row sends 0.
            itemClick.onItemClick(c.sharePanelCode, holder.adapterPosition, holder.mediaAdapter?.visiblePosition ?: 0)
        }

        // Delete: saved files, and the signed-in user's own posts.
        val ownPost = mediaType == c.postsType &&
                model.owner?.userId == db.getUserByFromType(c.signedInUserType).userId
        v.imgDelete.visibility = if (mediaType == c.savedType || ownPost) View.VISIBLE else View.GONE
        // Both delete spinners start hidden on every bind, so a recycled row never shows a spinner
        // from a delete that ran on another row.
        v.progressDelete.visibility = View.GONE
        v.progressDeleteExtra.visibility = View.GONE
        // The dialog's listener takes the position at the moment the icon is clicked.
        v.imgDelete.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete this?")
                .setCancelable(true)
                // A row of several files shows its spinner in place of the delete icon.
                .setPositiveButton("Yes", DeleteDialogClickListener(this, model, holder.adapterPosition, holder.mediaAdapter != null, v))
                .setNegativeButton("No", DeleteDismissListener)
                .create().show()
        }
    }

    /**
     * Shows file index of model in image, or in player for a video or GIF (URL folderPaths + fileNames,
     * thumbnail thumbFolders + thumbNames, as the detail screen does).
     */
    internal fun bindMedia(image: ImageView, player: JzvdStd, model: LanvovanMediaModel, index: Int, holder: ViewHolder) {
        val c = Const.instance
        // With getOrNull, a missing type falls to the image branch.
        val type = model.mediaTypes.getOrNull(index)
        // The thumbnail serves both branches: it is the player's poster frame or the whole
        // picture. All four lists are indexed by index, so each must be as long as fileNames.
        val thumb = model.thumbFolders[index] + model.thumbNames[index]
        if (type == c.videoMediaType || type == c.gifMediaType) {
            player.visibility = View.VISIBLE
            image.visibility = View.GONE
            player.setUp(type, model.folderPaths[index] + model.fileNames[index], "", 0)
            Glide.with(context).load(thumb).into(player.thumbImageView)
            // Each share icon on the player reports its own code together with the row position
            // and the file index.
            player.setOnShareCliclLister(object : JzvdStd.ShareOptionClickLister {
                override fun onInstagramClick() = itemClick.onItemClick(c.instagramShareCode, holder.adapterPosition, index)
                override fun onWhatsAppClick() = itemClick.onItemClick(c.whatsAppShareCode, holder.adapterPosition, index)
                override fun onFacebookClick() = itemClick.onItemClick(c.facebookShareCode, holder.adapterPosition, index)
            })
        } else {
            player.visibility = View.GONE
            image.visibility = View.VISIBLE
            Glide.with(context).load(thumb).into(image)
            // Tapping an image opens the detail screen, just as tapping the row does.
            image.setOnClickListener { openDetail(holder) }
        }
    }

    private fun openDetail(holder: ViewHolder) {
        // The guard skips a holder that is detached or belongs to the spinner row, where
        // adapterPosition is -1 or past the models.
        if (holder.adapterPosition in mediaList.indices)
            itemClick.onItemClick(Const.instance.openDetailCode, mediaList[holder.adapterPosition])
    }

    // Icons and counts as the detail screen shows them: the model's count plus one for a local vote.
    private fun bindReactions(v: View, model: LanvovanMediaModel) {
        val c = Const.instance
        // For example, a model with 12 likes that the local database marks as liked shows 13. The
        // model's own count is not changed.
        val liked = db.hasLike(model.id, c.likedType)
        v.imgLike.setImageResource(if (liked) R.drawable.ic_like else R.drawable.ic_unlike)
        v.txtLikes.text = (model.likes + if (liked) 1 else 0).toString()
        val disliked = db.hasLike(model.id, c.dislikedType)
        v.imgDisLike.setImageResource(if (disliked) R.drawable.ic_disliked else R.drawable.ic_dislike)
        v.txtDislike.text = (model.dislikes + if (disliked) 1 else 0).toString()
        v.txtComment.text = model.commentCount.toString()
    }

    /**
     * The detail screen's like (type likedType) and dislike (dislikedType) toggle: the other
     * vote is dropped, then this one removed if stored, else stored and sent with apiCode. A row of
     * the liked list that is no longer liked leaves the list.
     */
    private fun toggleReaction(holder: ViewHolder, type: Int, other: Int, apiCode: Int) {
        val position = holder.adapterPosition
        if (position !in mediaList.indices) return
        val c = Const.instance
        val model = mediaList[position]
        // deleteLikesByMediaId clears the item's stored vote of any type. For example, liking a
        // disliked item removes the dislike, finds no like, and so stores and sends the like.
        if (db.hasLike(model.id, other)) db.deleteLikesByMediaId(model.id)
        if (db.hasLike(model.id, type)) {
            db.deleteLikesByMediaId(model.id)
        } else {
            // Only a newly stored vote reaches the server, while removing a vote is local.
            db.insertMedia(model, type)
            ExtraApiList.instance.callExtraApi(model, apiCode)
        }
        // This is checked after the change, so the liked list loses the row exactly when its like
        // was just removed.
        if (mediaType == c.likedType && !db.hasLike(model.id, c.likedType)) {
            mediaList.removeAt(position)
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, mediaList.size)
            // The listener is told after the row has left mediaList.
            itemRemovedListener?.onItemRemoved()
        } else bindReactions(holder.itemView, model)
    }

    /**
     * Plays the row at position (its visible file, for a row of several) and stops the others. The
     * row last started is left playing while it stays the most visible, scrolled or not.
     */
    fun playVideo(scrolled: Boolean, position: Int, recyclerView: RecyclerView) {
        // Repeated calls for the started row leave it alone. A position without a laid-out holder
        // gives null, and then nothing plays.
        if (position == playingPosition) return
        (recyclerView.findViewHolderForAdapterPosition(position) as? ViewHolder)?.let { play(it) }
    }

    /**
     * For a row on screen (not on a page the ViewPager keeps beside the shown one): stops any
     * player, then starts the holder's visible one when the autoplay setting allows, read as the
     * detail screen reads it: autoPlayNever never, autoPlayWifiOnly on Wi-Fi only, anything else always.
     */
    internal fun play(holder: ViewHolder) {
        // getGlobalVisibleRect is false when no part of the view is on screen, which is how a kept
        // but hidden ViewPager page is refused.
        if (!holder.itemView.getGlobalVisibleRect(Rect())) return
        // Every player stops before this one is chosen, so at most one plays. Each return below
        // then leaves nothing playing.
        Jzvd.releaseAllVideos()
        // This is recorded before the checks, so a row refused by its setting still counts as
        // handled and playVideo does not retry it.
        playingPosition = holder.adapterPosition
        val model = mediaList.getOrNull(playingPosition) ?: return
        val sub = holder.mediaAdapter
        val index = sub?.visiblePosition ?: 0
        // For a row of several, the player lives in the sub-list page at visiblePosition. That
        // page may not be laid out yet, and then nothing plays.
        val player = (if (sub != null) holder.itemView.recyclerSubMedia.findViewHolderForAdapterPosition(index)?.itemView?.subVideoPlayer
            else holder.itemView.videoPlayer) ?: return
        // A hidden player means the file is an image.
        if (player.visibility != View.VISIBLE) return
        val c = Const.instance
        val pref = MyPrefrance.instance
        // GIFs and videos are governed by separate settings.
        val setting = pref.getInt(if (model.mediaTypes.getOrNull(index) == c.gifMediaType) pref.autoPlayGif else pref.autoPlayVideo)
        if (setting == c.autoPlayNever) return
        if (setting == c.autoPlayWifiOnly) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any Wi-Fi state other than connected, including no Wi-Fi network at all, refuses
            // playback.
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected != true) return
        }
        player.startVideo()
    }
}
