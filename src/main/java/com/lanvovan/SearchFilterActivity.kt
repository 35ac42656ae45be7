/*
 * Shows the media list for the filter type passed in the intent and titles the screen History or
 * Saved to match. The list is hosted as a MediaListFragment in the frame container. The options
 * menu offers clearing only for the history type. Clearing deletes the stored history rows and
 * swaps in a new fragment, so the list is rebuilt after the deletion.
 */
package com.lanvovan

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.renlevo.newvidlyKotlin.SQLliteHelper.DatabaseHandler
import com.lanvovan.fragment.MediaListFragment
import com.lanvovan.utils.Const
import java.util.HashMap

class SearchFilterActivity : BaseActivity() {

    /**
     * Stays 0 when the intent has no extras or no value under the key. A type matching neither
     * history nor saved leaves the title as the layout set it.
     */
    private var filterType:Int = 0

    private var clearHistoryItem:MenuItem? = null


    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Works like the report screen's id-to-view cache: it is built lazily, and null results are
     * looked up again.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_filter)
        setSupportActionBar(findViewCached(R.id.toolbar) as Toolbar)
        supportActionBar?.setTitle("")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        if (intent.extras!=null){
            filterType = intent.extras!!.getInt(Const.instance!!.extraFromIdentityer)
        }

        if (filterType == Const.instance!!.historyType){
            (findViewCached(R.id.txtTitle) as TextView).text = "History"
        }
        else if (filterType == Const.instance!!.savedType){
            (findViewCached(R.id.txtTitle) as TextView).text = "Saved"
        }


        val fragmentManager = getSupportFragmentManager()
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Adds the list under a tag in the frame container; the clear action later replaces it
        // using the same container and tag.
        fragmentTransaction.add(
            R.id.fram,
            MediaListFragment().newInstance(filterType),
            "myFragmentTag"
        )
        fragmentTransaction.commit()


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = getMenuInflater()
        menuInflater.inflate(R.menu.menu_search_filter_screen, menu)

        // Kept so the item's visibility follows filterType, which onCreate has already set by the
        // time the menu is built.
        clearHistoryItem = menu.findItem(R.id.action_history_clear)
        clearHistoryItem?.isVisible = filterType == Const.instance!!.historyType

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_history_clear -> {
                val databaseHandler = DatabaseHandler(this)
                // Removes the rows stored under the history type, then shows a fresh, empty list.
                databaseHandler.deleteLikesByFromType(Const.instance!!.historyType)
                // Uses replace rather than add so only one list fragment stays in the frame.
                supportFragmentManager.beginTransaction().replace(R.id.fram, MediaListFragment().newInstance(filterType), "myFragmentTag").commit()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
