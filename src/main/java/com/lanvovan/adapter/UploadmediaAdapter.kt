package com.lanvovan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.lanvovan.R
import com.lanvovan.model.UploadMediaModel
import com.lanvovan.serviceHelper.ModelDelegate
import com.lanvovan.utils.Const

import java.util.ArrayList

import kotlinx.android.synthetic.main.list_item_upload.view.*

class UploadmediaAdapter(private val context: Context,
                         private val arrSelectedMedia: ArrayList<UploadMediaModel>,
                         private val maxSelect: Int,
                         private val recyclerUploadMedia: RecyclerView,
                         private val onUploadClick: ModelDelegate.ItemUploadClick) :
        RecyclerView.Adapter<UploadmediaAdapter.MyViewHolder>() {

    /**
     * ViewHolder class which contain all views of recycler list item
     */
    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * onCreateViewHolder called when create new list
     * @return MyViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_upload, parent, false)
        return MyViewHolder(itemView)
    }

    /**
     * getItemCount called
     * @return Int
     */
    override fun getItemCount(): Int {
        return arrSelectedMedia.size
    }

    /**
     * onBindViewHolder called this method in on bind
     * @param holder, position
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The listener captures the position from bind time, so it reports that index until the
        // row is bound again.
        holder.itemView.txtSelectForUpload.setOnClickListener {
            onUploadClick.onUploadClick(position)
        }
        // Uploading rows show the chosen media. Other rows show only the empty upload slot,
        // clUpload.
        if (arrSelectedMedia[position].hasFile) {
            // isEnabled is flipped by hideClearButtons and showClearButtons, so a rebind keeps the
            // clear button in the state last set.
            if (arrSelectedMedia[position].isEnabled)
                holder.itemView.imgClear.visibility = View.VISIBLE
            else holder.itemView.imgClear.visibility = View.GONE
            holder.itemView.viewBG.visibility = View.VISIBLE
            // Rows whose mediaType equals videoMediaType are thumbnailed by Glide from the frame at 3
            // microseconds into the file.
            if (arrSelectedMedia[position].mediaType == Const.instance!!.videoMediaType) {
                holder.itemView.cardVideo.visibility = View.GONE
                holder.itemView.imgSelectedThumb.visibility = View.VISIBLE
                holder.itemView.txtFilePath.visibility = View.GONE
                holder.itemView.txtFilePath.text = arrSelectedMedia[position].file!!.absolutePath
                Glide.with(context)
                        .load(arrSelectedMedia[position].file)
                        .apply(RequestOptions().frame(3L))
                        .into(holder.itemView.imgSelectedThumb)

            } else {
                holder.itemView.imgSelectedThumb.visibility = View.VISIBLE
                holder.itemView.cardVideo.visibility = View.GONE
                Glide.with(context)
                        .load(arrSelectedMedia[position].file)
                        .into(holder.itemView.imgSelectedThumb)

            }
            holder.itemView.clUpload.visibility = View.GONE
        } else {
            // Every branch sets the visibility of each view because recycled holders keep whatever
            // the previous row left.
            holder.itemView.clUpload.visibility = View.VISIBLE
            holder.itemView.imgClear.visibility = View.GONE
            holder.itemView.cardVideo.visibility = View.GONE
            holder.itemView.imgSelectedThumb.visibility = View.GONE
            holder.itemView.viewBG.visibility = View.GONE
        }

        // The activity removes the row and keeps one empty upload slot at the end.
        holder.itemView.imgClear.setOnClickListener {
            onUploadClick.onUploadRemove(position)
        }
    }

    // A row without a laid-out holder (off screen or not yet laid out) gets the state from
    // isEnabled when it is bound.
    fun hideClearButtons() {
        arrSelectedMedia.indices.forEach {
            arrSelectedMedia[it].isEnabled = false
            val holder = recyclerUploadMedia.findViewHolderForAdapterPosition(it) as MyViewHolder?
            holder?.itemView?.imgClear?.visibility = View.GONE
        }
    }

    fun showClearButtons() {
        arrSelectedMedia.indices.forEach {
            arrSelectedMedia[it].isEnabled = true
            val holder = recyclerUploadMedia.findViewHolderForAdapterPosition(it) as MyViewHolder?
            holder?.itemView?.imgClear?.visibility = View.VISIBLE
        }
    }
}
