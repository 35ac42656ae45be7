package app.renlevo.newvidlyKotlin.adapter

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvovan.R
import com.lanvovan.adapter.MediaAdapter

class MediaScrollListener(
    internal val holder: LanvovanMediaListAdapter.ViewHolder,
    private val mediaAdapter: MediaAdapter?
) : RecyclerView.OnScrollListener() {

    /**
     * Runs on every scroll event. It passes the sub-list's first completely visible position and
     * the sub-list to mediaAdapter, skipping negative values and a null adapter.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val firstVisible = (holder.itemView.findViewById<RecyclerView>(R.id.recyclerSubMedia)
            .layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
        if (firstVisible >= 0) {
            if (mediaAdapter != null) {
                mediaAdapter.onItemVisible(
                    firstVisible, holder.itemView.findViewById<RecyclerView>(R.id.recyclerSubMedia)
                )
            }

        }
    }
}
