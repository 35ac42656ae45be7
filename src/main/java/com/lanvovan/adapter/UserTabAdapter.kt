/*
 * Serves pager pages from three list fragments made once at construction: with multiTab the liked,
 * posts and saved lists fill positions 0 to 2, otherwise the posts list is the only page.
 * refreshTab reaches these same instances to update a page's app bar elevation.
 */
package com.lanvovan.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.lanvovan.fragment.MediaListFragment
import com.lanvovan.model.UserModel
import com.lanvovan.utils.Const

class UserTabAdapter(manager: FragmentManager, private val userModel: UserModel, private val multiTab: Boolean) : FragmentPagerAdapter(manager) {
    val posFirst = 0
    val posSecond = 1
    val posThird = 2
    /**
     * Only the posts fragment receives userModel, and all three are built even when multiTab is
     * false.
     */
    val firstFragment = MediaListFragment().newInstance(Const.instance!!.likedType)
    val secondFragment = MediaListFragment().newInstance(Const.instance!!.postsType, userModel)
    val thirdFragment = MediaListFragment().newInstance(Const.instance!!.savedType)

    override fun getCount(): Int = if (multiTab) 3 else 1

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }

    /**
     * With multiTab, 0 gives the first fragment, 1 the second and any other position, such as 2,
     * the third; without multiTab every position returns the second.
     */
    override fun getItem(position: Int): Fragment {
        if (multiTab) {
            if (position == posFirst) {
                return firstFragment
            } else if (position != posSecond) {
                return thirdFragment
            }
        }
        return secondFragment
    }

    /**
     * Any position other than 0 or 2 refreshes the second fragment, as does every position
     * without multiTab, where the second fragment is the only page.
     */
    fun refreshTab(position: Int) {
        if (multiTab && position == posFirst) {
            firstFragment.updateAppBarElevation()
        } else if (position == posThird) {
            thirdFragment.updateAppBarElevation()
        } else {
            secondFragment.updateAppBarElevation()
        }
    }
}
