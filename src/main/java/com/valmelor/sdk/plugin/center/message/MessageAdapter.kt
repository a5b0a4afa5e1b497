/*
 * Shows a paged list of messages in a RecyclerView, with one extra footer row at the end that
 * reflects a load state: NORMAL, LOADING, FAIL or COMPLETED. Scrolling the footer into view or
 * tapping it calls onLoadMore, which sets LOADING and asks the OnLoadMoreListener for the next
 * page. The caller then reports back through add, onFinishLoad, onLoadFail or onCompleted, and
 * each of these updates the state and rebinds the footer. A batch shorter than the page size ends
 * paging, and nothing loads from scrolling until a listener is set.
 */
package com.valmelor.sdk.plugin.center.message

import android.graphics.Color
import android.os.Handler
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.bean.Message
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.findLastVisiblePosition
import com.valmelor.sdk.plugin.widget.indicator.LoadingIndicator
import android.support.v7.widget.RecyclerView

class MessageAdapter(items: List<Message>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var itemActionHandler: ItemActionHandler<in Message>? = null

    private val mItems = mutableListOf<Message>()
    /**
     * Handler() binds to the looper of the constructing thread, so the adapter must be built on a
     * thread that has one, normally the main thread.
     */
    private val mHandler = Handler()

    /**
     * A batch smaller than this counts as the last page; for example, passing 7 items to init or
     * add sets COMPLETED.
     */
    private val mPageSize = 10
    /**
     * Holds one of the four companion constants and is read by bindLoad and the scroll listener to
     * decide what the footer shows and whether to load.
     */
    private var mLoadState = NORMAL

    init {
        mItems.addAll(items)
        if (items.size < mPageSize) {
            mLoadState = COMPLETED
        }
    }

    // One extra row at the end for the load-more footer
    override fun getItemCount() = if (mItems.isEmpty()) 0 else mItems.size + 1

    /**
     * When the list is empty, itemCount is 0, so no position is asked for; otherwise the last
     * index is the footer, so 10 messages give 11 rows and row 10 is VIEW_TYPE_LOAD.
     */
    override fun getItemViewType(position: Int) = when {
        mItems.isEmpty() -> VIEW_TYPE_ITEM
        position == itemCount - 1 -> VIEW_TYPE_LOAD
        else -> VIEW_TYPE_ITEM
    }

    /**
     * The listener is added per attached RecyclerView and removed on detach, so a detached list
     * stops triggering loads.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(onScrollListener)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        recyclerView.removeOnScrollListener(onScrollListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_LOAD -> {
                val view = inflater.inflate(R.layout.plugin_load_more, parent, false)
                LoadMoreHolder(view).apply {
                    indicator.setIndicator("com.valmelor.sdk.plugin.widget.indicator.BallPulseIndicator")
                    indicator.setIndicatorColor(Color.parseColor("#34c083"))
                }
            }
            else -> {
                val view = inflater.inflate(R.layout.plugin_item_message, parent, false)
                MessageHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_LOAD) {
            bindLoad(holder as LoadMoreHolder)
        } else {
            bindItem(holder as MessageHolder, position)
        }
    }

    private fun bindItem(holder: MessageHolder, position: Int) {
        val message = mItems[position]
        holder.itemView.setOnClickListener { itemActionHandler?.onItemClick(message, position) }
        holder.title.text = message.title
        holder.content.text = message.intro
        // The date is taken as seconds and multiplied by 1000 to give the milliseconds DateFormat
        // expects; toLong comes first so the product cannot overflow Int.
        holder.time.text = DateFormat.format("yyyy-MM-dd", message.date.toLong() * 1000)
        // Read messages are dimmed to 40% opacity and unread ones are fully opaque; both branches
        // set alpha because recycled holders keep the previous value.
        val alpha = if (message.isRead) 0.4f else 1f
        holder.icon.alpha = alpha
        holder.title.alpha = alpha
        holder.content.alpha = alpha
        holder.time.alpha = alpha
    }

    /**
     * The indicator is shown only while LOADING, and the text only in FAIL or COMPLETED; in FAIL
     * the footer is enabled, so a tap retries through onLoadMore.
     */
    private fun bindLoad(holder: LoadMoreHolder) {
        holder.itemView.setOnClickListener { onLoadMore() }
        holder.indicator.visibility = if (mLoadState == LOADING) View.VISIBLE else View.GONE
        holder.loadStateText.apply {
            visibility = if (mLoadState == LOADING || mLoadState == NORMAL) View.GONE else View.VISIBLE
            when (mLoadState) {
                NORMAL -> text = "加载中..."
                LOADING -> holder.itemView.isEnabled = false
                FAIL -> {
                    text = "加载失败，点击重试"
                    holder.itemView.isEnabled = true
                }
                COMPLETED -> {
                    text = "没有更多了"
                    holder.itemView.isEnabled = false
                }
            }
        }
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    fun setItemActionHandler(actionHandler: ItemActionHandler<in Message>) {
        itemActionHandler = actionHandler
    }

    /**
     * Returning to NORMAL lets the next scroll to the footer start another load; itemCount - 1 is
     * always the footer index.
     */
    fun onFinishLoad() {
        mLoadState = NORMAL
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

    /**
     * Example: with 10 messages, adding 4 gives 14, inserts rows 10 to 13 and sets COMPLETED.
     * After a full page, the state stays LOADING until the caller calls onFinishLoad.
     */
    fun add(items: List<Message>) {
        if (items.size < mPageSize) {
            mLoadState = COMPLETED
        }
        mItems.addAll(items)
        // The new rows go in just before the footer, at the old end of the list.
        notifyItemRangeInserted(mItems.size - items.size, items.size)
    }

    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (mLoadState == COMPLETED || onLoadMoreListener == null) return
            val lastVisiblePosition = recyclerView.findLastVisiblePosition()
            // Only NORMAL starts a load, so more scrolling while LOADING or FAIL does not fire it
            // again; FAIL needs a tap on the footer.
            if (lastVisiblePosition == itemCount - 1 && mLoadState == NORMAL) {
                onLoadMore()
            }
        }
    }

    /**
     * LOADING is set before the listener runs, so a listener that reports back synchronously
     * overrides it. The footer rebind is posted because this can run inside onScrolled, where
     * RecyclerView rejects change notifications.
     */
    private fun onLoadMore() {
        mLoadState = LOADING
        onLoadMoreListener?.onLoadMore()
        mHandler.post { notifyItemChanged(itemCount - 1) }
    }

    private class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: View = view.findViewById(R.id.message_icon)
        val title: TextView = view.findViewById(R.id.message_title)
        val time: TextView = view.findViewById(R.id.message_time)
        val content: TextView = view.findViewById(R.id.message_content)
    }

    private class LoadMoreHolder(view: View) : RecyclerView.ViewHolder(view) {
        val indicator: LoadingIndicator = view.findViewById(R.id.indicator)
        val loadStateText: TextView = view.findViewById(R.id.load_state_text)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    companion object {
        /**
         * The layout resource ids are reused as view types, which keeps the two types distinct.
         */
        private val VIEW_TYPE_ITEM = R.layout.plugin_item_message
        private val VIEW_TYPE_LOAD = R.layout.plugin_load_more

        const val NORMAL = 1
        const val LOADING = 2
        const val FAIL = 3
        const val COMPLETED = 4
    }
}
