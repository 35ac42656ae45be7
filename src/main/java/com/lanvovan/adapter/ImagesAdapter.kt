/*
 * Shows a fixed set of bitmaps in a RecyclerView. Each bitmap is loaded by Glide into a row
 * inflated from thumg_list_row, whose image width is fixed when the holder is built.
 */
package com.lanvovan.adapter

import android.content.Context
import android.graphics.Bitmap
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanvovan.R

/**
 * The thumbnails come with the adapter: bitmaps keyed 0 to size-1, shown at a seventh of containerWidth.
 */
class ImagesAdapter(
    private val context: Context,
    private val bitmaps: LongSparseArray<Bitmap>,
    private val containerWidth: Int
) : RecyclerView.Adapter<ImagesAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return bitmaps.size()
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // The position is used as the sparse-array key, so the keys must run 0 to size-1. A
        // missing key makes the lookup return null.
        Glide.with(context).load(bitmaps[position.toLong()]).into(holder.getThumbnail())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.thumg_list_row, parent, false)
        return MyViewHolder(view)
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val thumbnail: ImageView = view.findViewById(R.id.imgThumb)

        init {
            // The width is set once per holder, so recycled rows keep it. With containerWidth 700,
            // each image is 100 pixels wide; integer division drops any remainder.
            thumbnail.layoutParams.width = containerWidth / 7
        }

        fun getThumbnail(): ImageView {
            return thumbnail
        }
    }
}
