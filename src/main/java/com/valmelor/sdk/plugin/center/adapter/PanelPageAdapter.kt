/*
 * Builds the two pages of the user-center panel for a PagerAdapter. The constructor fills a single
 * list of CenterFunc entries, padded with placeholders whose icon and label are -1. The length and
 * order of that list depend on the orientation passed in. instantiateItem inflates a grid
 * RecyclerView for each page, sizes it from a span-count resource, and gives it a PanelItemAdapter
 * over that page's half of the list. Each page copies the item handler when it is created, so
 * setItemActionHandler must be called before pages are instantiated.
 */
package com.valmelor.sdk.plugin.center.adapter

import android.content.res.Configuration
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.center.CenterFunc
import com.valmelor.sdk.plugin.center.PanelItemDivider
import com.valmelor.sdk.plugin.center.R
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

class PanelPageAdapter(orientation: Int) : PagerAdapter() {

    private var itemActionHandler: ItemActionHandler<CenterFunc>? = null

    /**
     * Holds 18 entries in portrait and 16 otherwise, and the page split below depends on that
     * size.
     */
    private val mPanelItems = mutableListOf<CenterFunc>()

    init {
        mPanelItems.add(CenterFunc(1, R.drawable.plugin_ic_gift, R.string.plugin_func_gift))
        mPanelItems.add(CenterFunc(2, R.drawable.plugin_ic_message, R.string.plugin_func_message))
        mPanelItems.add(CenterFunc(3, R.drawable.plugin_ic_free_stuff, R.string.plugin_func_free_stuff))
        mPanelItems.add(CenterFunc(4, R.drawable.plugin_ic_profile, R.string.plugin_func_profile))
        mPanelItems.add(CenterFunc(5, R.drawable.plugin_ic_account_safe, R.string.plugin_func_account_safe))
        mPanelItems.add(CenterFunc(6, R.drawable.plugin_ic_service, R.string.plugin_func_service))
        mPanelItems.add(CenterFunc(7, R.drawable.plugin_ic_bill, R.string.plugin_func_bill))
        mPanelItems.add(CenterFunc(8, R.drawable.plugin_ic_invitation, R.string.plugin_func_invite))
        mPanelItems.add(CenterFunc(9, R.drawable.plugin_ic_trend, R.string.plugin_func_recommend))
        mPanelItems.add(CenterFunc(10, R.drawable.plugin_ic_about, R.string.plugin_func_about))
        mPanelItems.add(CenterFunc(11, -1, -1))
        mPanelItems.add(CenterFunc(12, -1, -1))
        mPanelItems.add(CenterFunc(13, -1, -1))
        mPanelItems.add(CenterFunc(14, -1, -1))
        mPanelItems.add(CenterFunc(15, -1, -1))
        mPanelItems.add(CenterFunc(16, -1, -1))

        // Portrait adds two more placeholders, giving 18 entries that split 9 and 9.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mPanelItems.add(CenterFunc(17, -1, -1))
            mPanelItems.add(CenterFunc(18, -1, -1))
        }

        // The two swaps reorder indices 6, 7 and 8 from ids 7, 8, 9 to ids 8, 9, 7. After swap(8,
        // 6) the order is 9, 8, 7, and swap(6, 7) then makes it 8, 9, 7. With 16 entries split 8
        // and 8, id 7 opens the second page.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPanelItems.swap(8, 6)
            mPanelItems.swap(6, 7)
        }
    }

    fun setItemActionHandler(itemActionHandler: ItemActionHandler<CenterFunc>) {
        this.itemActionHandler = itemActionHandler
    }

    /**
     * Fixed at two pages, matching the two halves returned by getFirstScreenItems and
     * getSecondScreenItems.
     */
    override fun getCount(): Int = 2

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page's root view as its key, so identity with that view
        // identifies the page.
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val ctx = container.context
        val root = LayoutInflater.from(ctx).inflate(R.layout.plugin_panel_grid, container, false)
        // The page is added to the container here, and destroyItem removes this same view.
        container.addView(root)
        // One span count is passed to both the layout manager and the divider, so the two agree on
        // the number of columns.
        val spanCount = ctx.resources.getInteger(R.integer.plugin_center_panel_span_count)
        val gridView = root.findViewById<RecyclerView>(R.id.panel_grid)
        gridView.layoutManager = GridLayoutManager(ctx, spanCount)

        val divider = PanelItemDivider(ContextCompat.getDrawable(ctx, R.drawable.plugin_divider_grid_vertical),
                ContextCompat.getDrawable(ctx, R.drawable.plugin_divider_grid_horizontal),
                spanCount)
        gridView.addItemDecoration(divider)
        val listAdapter = if (position == 0) {
            PanelItemAdapter(getFirstScreenItems())
        } else {
            PanelItemAdapter(getSecondScreenItems())
        }
        // Hands over the handler held at this moment, so a later setItemActionHandler does not
        // reach pages that already exist.
        listAdapter.setItemActionHandler(itemActionHandler)

        gridView.adapter = listAdapter
        return root
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    private fun getFirstScreenItems(): List<CenterFunc> {
        // Any size other than 18 takes the 8 and 8 split; for example, 16 entries give indices 0
        // to 7 here and 8 to 15 on the second page. subList returns a view backed by mPanelItems.
        return if (mPanelItems.size == 18) {
            mPanelItems.subList(0, 9)
        } else {
            mPanelItems.subList(0, 8)
        }
    }

    private fun getSecondScreenItems(): List<CenterFunc> {
        return if (mPanelItems.size == 18) {
            mPanelItems.subList(9, mPanelItems.size)
        } else {
            mPanelItems.subList(8, mPanelItems.size)
        }
    }

    /**
     * Exchanges two elements in place, and only the landscape branch of init calls it.
     */
    private fun <T> MutableList<T>.swap(i: Int, j: Int) {
        val tmp = this[i]
        this[i] = this[j]
        this[j] = tmp
    }
}
