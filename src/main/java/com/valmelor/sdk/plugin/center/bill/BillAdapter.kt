/*
 * Shows a paged list of bills with a trailing load-more row, driven by a four-value load state:
 * NORMAL, LOADING, FAIL and COMPLETED. While the adapter is attached, a scroll listener starts a
 * load when the footer is the last visible position and the state is NORMAL. Tapping the footer
 * can also start a load. onLoadMore sets LOADING and calls the OnLoadMoreListener. The caller then
 * appends a page with add and reports the outcome through onFinishLoad, onLoadFail or onCompleted,
 * each of which rebinds the footer. Any page shorter than mPageSize, whether initial or added,
 * marks the list COMPLETED.
 */
package com.valmelor.sdk.plugin.center.bill

import android.graphics.Color
import android.os.Handler
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.sdk.plugin.bean.BillItem
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.findLastVisiblePosition
import com.valmelor.sdk.plugin.widget.indicator.LoadingIndicator
import android.support.v7.widget.RecyclerView

class BillAdapter(items: List<BillItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    private val mItems: MutableList<BillItem> = mutableListOf()

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * creates the adapter.
     */
    private val mHandler = Handler()

    private var onLoadMoreListener: OnLoadMoreListener? = null

    private val mPageSize = 10

    /**
     * Starts as NORMAL unless the first page is short, and is changed only by onLoadMore, add and
     * the three outcome callbacks.
     */
    private var mLoadState = NORMAL

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    init {
        mItems.addAll(items)
        // For example, 7 initial bills are fewer than 10, so the state starts as COMPLETED and
        // scrolling never asks for more.
        if (items.size < mPageSize) {
            mLoadState = COMPLETED
        }
    }

    override fun getItemCount(): Int {
        // An empty list shows no footer either. Otherwise the footer sits at index mItems.size, so
        // 10 bills give 11 rows with the footer at position 10.
        return if (mItems.isEmpty()) {
            0
        } else {
            mItems.size + 1
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (!mItems.isEmpty() && position == itemCount - 1) {
            VIEW_TYPE_LOAD
        } else {
            VIEW_TYPE_ITEM
        }
    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Returns early once the list is complete, so no load starts however far the user
            // scrolls.
            if (mLoadState == COMPLETED) {
                return
            }

            if (onLoadMoreListener != null) {
                val lastVisiblePosition = recyclerView.findLastVisiblePosition()
                // Fires only when the footer itself is the last visible position and the state is
                // NORMAL. Scrolling therefore never re-enters LOADING, and FAIL waits for a tap.
                if (lastVisiblePosition == itemCount - 1) {
                    if (mLoadState == NORMAL) {
                        onLoadMore()
                    }
                }
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The listener is added on attach and removed on detach, so an adapter that has been
        // detached stops triggering loads.
        recyclerView.addOnScrollListener(onScrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_LOAD) {
            val root = inflater.inflate(R.layout.plugin_load_more, parent, false)
            val loaderHolder = LoadMoreHolder(root)
            loaderHolder.indicator.setIndicator("com.valmelor.sdk.plugin.widget.indicator.BallPulseIndicator")
            loaderHolder.indicator.setIndicatorColor(Color.parseColor("#34c083"))
            loaderHolder
        } else {
            val root = inflater.inflate(R.layout.plugin_item_bill, parent, false)
            BillItemHolder(root)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_LOAD) {
            // The row type decides the cast: footer rows were created as LoadMoreHolder and every
            // other row as BillItemHolder in onCreateViewHolder.
            bindLoad(holder as LoadMoreHolder)
        } else {
            bindItem(holder as BillItemHolder, position)
        }
    }

    private fun bindItem(holder: BillItemHolder, position: Int) {
        val item = mItems[position]
        // The stored time is multiplied by 1000, so it is read as seconds and formatted from
        // milliseconds.
        holder.datetime.text = DateFormat.format("yyyy-MM-dd HH:mm", item.datetime.toLong() * 1000)
        holder.productName.text = item.productName
        holder.sum.text = item.sum
        holder.status.text = if (item.isPaySuccess) "支付成功" else "支付失败"
        holder.status.setTextColor(if (item.isPaySuccess) Color.BLACK else Color.RED)
    }

    private fun bindLoad(holder: LoadMoreHolder) {
        // The row is disabled while LOADING and COMPLETED, so a tap only starts a load in NORMAL
        // or FAIL.
        holder.itemView.setOnClickListener {
            onLoadMore()
        }
        // The indicator shows only in LOADING, and the text shows only in FAIL and COMPLETED, so
        // the text set for NORMAL below stays hidden.
        holder.indicator.visibility = if (mLoadState == LOADING) View.VISIBLE else View.GONE
        holder.loadStateText.visibility = if (mLoadState == LOADING || mLoadState == NORMAL) View.GONE else View.VISIBLE
        when (mLoadState) {
            NORMAL -> {
                holder.loadStateText.text = "加载中..."
                holder.itemView.isEnabled = true
            }
            LOADING -> holder.itemView.isEnabled = false
            FAIL -> {
                holder.loadStateText.text = "加载失败，点击重试"
                holder.itemView.isEnabled = true
            }
            COMPLETED -> {
                holder.loadStateText.text = "没有更多了"
                holder.itemView.isEnabled = false
            }
        }
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun onFinishLoad() {
        mLoadState = NORMAL
        // itemCount - 1 is the footer position, so only that row is rebound to show the new state.
        notifyItemChanged(itemCount - 1)
    }

    fun onLoadFail() {
        mLoadState = FAIL
        notifyItemChanged(itemCount - 1)
    }

    fun onCompleted() {
        mLoadState = COMPLETED
        notifyItemChanged(itemCount - 1)
    }

    fun add(items: List<BillItem>) {
        // A full page of 10 leaves the state as it was, for example still LOADING, until the
        // caller reports onFinishLoad; fewer than 10 ends paging.
        if (items.size < mPageSize) {
            mLoadState = COMPLETED
        }
        mItems.addAll(items)
        // new items go in just before the load-more row
        notifyItemRangeInserted(mItems.size - items.size, items.size)
    }

    /**
     * Throws if there are no bills or if the last bill's id is null.
     */
    fun lastItemId(): String = mItems.last().id!!

    private fun onLoadMore() {
        // The state is set before the listener runs, so a listener that finishes synchronously can
        // override it through onFinishLoad, onLoadFail or onCompleted.
        mLoadState = LOADING
        onLoadMoreListener?.onLoadMore()
        // The footer refresh is posted so it runs after the current scroll or click callback
        // returns, and it rebinds with whatever state holds at that time.
        mHandler.post(object : java.lang.Runnable {
            override fun run() {
                notifyItemChanged(itemCount - 1)
            }
        })
    }

    private class BillItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val datetime = view.findViewById<TextView>(R.id.payTime)!!

        val productName = view.findViewById<TextView>(R.id.payInfo)!!

        val sum = view.findViewById<TextView>(R.id.payMoney)!!

        val status = view.findViewById<TextView>(R.id.payState)!!
    }

    private class LoadMoreHolder(view: View) : RecyclerView.ViewHolder(view) {

        val indicator = view.findViewById<LoadingIndicator>(R.id.load_indicator)!!

        val loadStateText = view.findViewById<TextView>(R.id.load_state_text)!!
    }

    companion object {

        /**
         * The view types reuse the two layout ids, which keeps them distinct from each other.
         */
        private val VIEW_TYPE_ITEM = R.layout.plugin_item_bill

        private val VIEW_TYPE_LOAD = R.layout.plugin_load_more
        //正常
        const val NORMAL = 1
        //加载中
        const val LOADING = 2
        //加载失败
        const val FAIL = 3
        //已经加载完成
        const val COMPLETED = 4
    }
}
