/*
 * Serves ViewPager pages by building each fragment from its class through the FragmentManager's
 * fragment factory, and only the visible page is resumed. It remembers the primary fragment so
 * callers can read it through getCurrentFragment.
 */
package com.cytavel.launcher.home.adapter

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.cytavel.launcher.App

class HomePageAdapter(private val fm: FragmentManager, private val list: List<Class<out Fragment>>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var mCurrentFragment: Fragment? = null

    fun getCurrentFragment() = mCurrentFragment

    override fun getItem(position: Int): Fragment {
        // A new instance is made from the class name on each call, and FragmentStatePagerAdapter
        // restores its saved state.
        return fm.fragmentFactory.instantiate(App.getInstance().classLoader, list[position].name)
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (obj != mCurrentFragment) {
            mCurrentFragment = obj as? androidx.fragment.app.Fragment
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        super.destroyItem(container, position, obj)
        // The reference is cleared when the current page is destroyed, so getCurrentFragment then
        // returns null instead of a removed fragment.
        if (obj == mCurrentFragment) {
            mCurrentFragment = null
        }
    }
}
