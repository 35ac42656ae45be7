/*
 * Feeds one row's horizontal sub-list, binding each page through
 * LanvovanMediaListAdapter.bindMedia with that file's index. The outer row's holder is passed
 * along so that shares and taps report the row's position. visiblePosition starts at 0, matching
 * the sub-list scrolled to its first file on bind. It changes only through onItemVisible, which
 * asks the outer adapter to play the newly visible file.
 */
package com.lanvovan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import com.lanvovan.R
import com.lanvovan.model.LanvovanMediaModel
import kotlinx.android.synthetic.main.list_item_sub_media.view.*

/**
 * The files of one media item of several, one page each in the row's horizontal list
 * (recyclerSubMedia of the row held by holder).
 */
class MediaAdapter(
    private val listAdapter: LanvovanMediaListAdapter,
    private val holder: LanvovanMediaListAdapter.ViewHolder,
    private val model: LanvovanMediaModel
) : RecyclerView.Adapter<MediaAdapter.ViewHolder>() {

    // The file on screen, as the scroll listener last told it: the one shared and played.
    var visiblePosition = 0
        private set

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = model.fileNames.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_sub_media, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // this.holder is the outer row's holder, not this page's.
        listAdapter.bindMedia(holder.itemView.imgSubMedia, holder.itemView.subVideoPlayer, model, position, this.holder)
    }

    /**
     * Called as the list scrolls with its first completely visible file: a new one becomes the
     * visible file and plays in place of the row's other files.
     */
    fun onItemVisible(position: Int, recyclerView: RecyclerView) {
        // Repeated reports of the same file do not restart playback.
        if (position == visiblePosition) return
        visiblePosition = position
        listAdapter.play(holder)
    }
}
