package app.renlevo.newvidlyKotlin.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvovan.R
import com.lanvovan.adapter.MediaAdapter

class MediaScrollListener(
    internal val holder: LanvovanMediaListAdapter.ViewHolder,
    private val adapter0: MediaAdapter?
) : RecyclerView.OnScrollListener() {

    /**
     * Runs on every scroll event. It passes the sub-list's first completely visible position and
     * the sub-list to adapter0, skipping negative values and a null adapter.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val visibleItemCount = (holder.itemView.findViewById<RecyclerView>(R.id.recyclerSubMedia)
            .layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        if (visibleItemCount >= 0) {
            if (adapter0 != null) {
                adapter0!!.onItemVisible(
                    visibleItemCount, holder.itemView.findViewById<RecyclerView>(R.id.recyclerSubMedia)
                )
            }

        }
    }
}
