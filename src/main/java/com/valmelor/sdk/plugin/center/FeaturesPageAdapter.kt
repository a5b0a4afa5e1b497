/*
 * Supplies a two-page pager of feature grids built from one fixed `Feature` list. Portrait uses 18
 * cells in 3 columns, split 9 and 9. Other orientations use 16 cells in 4 columns, split 8 and 8,
 * and landscape also reorders three entries. Each page instantiation creates a new
 * `FeaturesItemAdapter` and records it, so `setGiftBadgeVisibility` can reach every grid. Grid
 * clicks are forwarded to the optional `ItemActionHandler` with the index inside that page.
 */
package com.valmelor.sdk.plugin.center

import android.content.res.Configuration
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

/**
 * 只显示两页，getCount 固定返回 2
 */
class FeaturesPageAdapter(
    private val orientation: Int,
    // 安全中心是否显示小红点
    private val accountSecurityBadgeVisible: Boolean
) : PagerAdapter() {
    private val mPanelItems = mutableListOf<Feature>()
    /**
     * Every adapter created in `instantiateItem` is appended here; `destroyItem` does not remove
     * it.
     */
    private val mFeaturesItemAdapters = ArrayList<FeaturesItemAdapter>()
    /**
     * `in Feature` also admits a handler declared for a supertype of `Feature`.
     */
    private var itemActionHandler: ItemActionHandler<in Feature>? = null

    init {
        mPanelItems.add(Feature(1, R.drawable.ic_gifts, R.string.features_gift))
        mPanelItems.add(Feature(2, R.drawable.ic_messages, R.string.features_message))
        mPanelItems.add(Feature(3, R.drawable.ic_free_stuff, R.string.features_free_stuff))
        mPanelItems.add(Feature(4, R.drawable.ic_profile, R.string.features_profile))
        mPanelItems.add(Feature(5, R.drawable.ic_account_security, R.string.features_account_safe))
        mPanelItems.add(Feature(6, R.drawable.ic_services, R.string.features_contact_service))
        mPanelItems.add(Feature(7, R.drawable.ic_bill, R.string.features_bill))
        mPanelItems.add(Feature(8, R.drawable.ic_invitation, R.string.features_invite))
        mPanelItems.add(Feature(9, R.drawable.ic_trend, R.string.features_recommend_game))
        mPanelItems.add(Feature(10, R.drawable.ic_about_us, R.string.features_about_us))
        // Fillers pad the grid to full rows: 16 cells fill two pages of two rows of 4 columns.
        mPanelItems.add(Feature(11, -1, -1))
        mPanelItems.add(Feature(12, -1, -1))
        mPanelItems.add(Feature(13, -1, -1))
        mPanelItems.add(Feature(14, -1, -1))
        mPanelItems.add(Feature(15, -1, -1))
        mPanelItems.add(Feature(16, -1, -1))
        // Two more fillers make 18 cells, which fill two pages of 3x3.
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPanelItems.add(Feature(17, -1, -1))
            mPanelItems.add(Feature(18, -1, -1))
        }
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Indices 6, 7, 8 start as bill, invite, recommend. After swap(8,6) they are
            // recommend, invite, bill, and after swap(6,7) they are invite, recommend, bill. Bill
            // thus moves to the first cell of page two.
            swap(mPanelItems, 8, 6)
            swap(mPanelItems, 6, 7)
        }
    }

    fun setItemActionHandler(itemActionHandler: ItemActionHandler<in Feature>) {
        this.itemActionHandler = itemActionHandler
    }

    fun setGiftBadgeVisibility(visible: Boolean) {
        // Only adapters created so far receive the flag.
        for (adapter in mFeaturesItemAdapters) {
            adapter.setGiftBadgeVisibility(visible)
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // `instantiateItem` returns the page view itself as the key object, so identity comparison
        // is enough.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context).inflate(R.layout.features_grid, container, false)
        val gridView: GridView = view.findViewById(R.id.grid)
        // Any orientation other than portrait, including undefined, gets 4 columns.
        gridView.numColumns = if(orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4
        gridView.setOnItemClickListener { _: AdapterView<*>, _: View?, index: Int, _: Long ->
            val feature = (gridView.getItemAtPosition(index)) as Feature
            // index is the position within this page's grid, not Feature.position.
            itemActionHandler?.onItemClick(feature, index)
        }
        // Page 0 gets the first screen; any other position gets the second screen.
        val adapter = if (position == 0) {
            FeaturesItemAdapter(firstScreenItems, accountSecurityBadgeVisible)
        } else {
            FeaturesItemAdapter(secondScreenItems, accountSecurityBadgeVisible)
        }
        mFeaturesItemAdapters.add(adapter)
        gridView.adapter = adapter
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * Recomputed on each access. `subList` returns a view backed by `mPanelItems`, not a copy. A
     * size of 18 occurs only in portrait.
     */
    private val firstScreenItems: List<Feature>
        get() = if (mPanelItems.size == 18) {
            mPanelItems.subList(0, 9)
        } else {
            mPanelItems.subList(0, 8)
        }
    private val secondScreenItems: List<Feature>
        get() = if (mPanelItems.size == 18) {
            mPanelItems.subList(9, mPanelItems.size)
        } else {
            mPanelItems.subList(8, mPanelItems.size)
        }

    private fun <T> swap(list: MutableList<T>, i: Int, j: Int) {
        // Exchanges two elements in place, which the landscape reordering in `init` relies on.
        val temp = list[i]
        list[i] = list[j]
        list[j] = temp
    }

}
