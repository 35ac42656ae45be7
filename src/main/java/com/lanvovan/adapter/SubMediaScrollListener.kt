/*
 * Scroll listener for a row's sub-media RecyclerView. After each scroll, it passes the first fully
 * visible item, with that RecyclerView, to MediaAdapter.onItemVisible.
 */
package com.lanvovan.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.renlevo.newvidlyKotlin.adapter.LanvovanMediaListAdapter
import com.lanvovan.R

class SubMediaScrollListener(private val holder: LanvovanMediaListAdapter.ViewHolder, private val adapter: MediaAdapter?) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

        // The cast throws unless recyclerSubMedia uses a LinearLayoutManager.
        val layoutManager: LinearLayoutManager = holder.itemView.findViewById<RecyclerView>(R.id.recyclerSubMedia).layoutManager as LinearLayoutManager
        val firstVisiblePosition: Int = layoutManager.findFirstCompletelyVisibleItemPosition()
        // The position is -1 when no item is fully shown, as between two wide items, so no call is
        // made then.
        if (firstVisiblePosition >= 0) {
            if (adapter != null) {
                adapter.onItemVisible(firstVisiblePosition, holder.itemView.findViewById(R.id.recyclerSubMedia))
            }
        }
    }
}
