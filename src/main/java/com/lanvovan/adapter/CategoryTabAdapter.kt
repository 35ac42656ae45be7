/*
 * Backs a fragment pager with one MediaListFragment per category. setCategories rebuilds two
 * parallel lists, so the title and the fragment at a position come from the same index. The page
 * count follows the category list.
 */
package com.lanvovan.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lanvovan.fragment.MediaListFragment
import com.lanvovan.model.CategoryModel

class CategoryTabAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

    private var mediaFragments: ArrayList<MediaListFragment> = arrayListOf()
    private var categories: ArrayList<CategoryModel> = arrayListOf()

    override fun getCount(): Int {
        return categories.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return categories[position].getName()
    }

    /**
     * Both lists are emptied and the pager is notified before refilling, so it first sees zero
     * pages. Both lists are then filled in the same order: three categories give fragments 0 to 2,
     * matching titles 0 to 2.
     */
    fun setCategories(arrCategoryList: ArrayList<CategoryModel>) {
        this.categories = arrayListOf()
        mediaFragments = arrayListOf()
        this.notifyDataSetChanged()
        this.categories.addAll(arrCategoryList)
        repeat(arrCategoryList.size) {
            mediaFragments.add(MediaListFragment().newInstance(arrCategoryList[it].getId()))
        }
        this.notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        return mediaFragments[position]
    }

    fun getMediaFragments(): ArrayList<MediaListFragment> {
        return mediaFragments
    }

    /**
     * The position must index mediaFragments, or this throws IndexOutOfBoundsException; the same
     * holds for stopFragment.
     */
    fun pauseFragment(position: Int) {
        mediaFragments[position].updateAppBarElevation()
    }

    fun stopFragment(position: Int) {
        mediaFragments[position].scrollToTop()
    }
}
