/*
 * Shows a paged list of messages in a ListView that sits inside a multi-state layout, and opens a
 * message's detail when its row is tapped. onCreateView inflates the footer, onViewCreated wires
 * the reload button, scroll listener and row clicks, and onActivityCreated starts the first load.
 * loadMessages turns each Retrofit outcome into an ApiResult and hands it to handleLoadSuccess or
 * handleLoadError. On a first load these switch the layout between content, empty and error views;
 * on later pages they only change the footer through mLoadState and updateLoadState. mPage and
 * mLoadState are shared by the scroll listener and the callbacks, and onDestroyView resets both.
 */
package com.valmelor.sdk.plugin.center.message

import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.UserProfile
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.center.BaseCenterFragment
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.hostImpl
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.plugin.center.internal.Message
import com.valmelor.sdk.plugin.center.widget.MultiStateLayout
import com.valmelor.sdk.plugin.center.widget.showContent
import com.valmelor.sdk.plugin.center.widget.showEmpty
import com.valmelor.sdk.plugin.center.widget.showError
import com.valmelor.sdk.util.Logger
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subclasses only choose which message type is listed, through loadType; all loading, paging and
 * reading logic lives here.
 */
abstract class BaseMessageFragment : BaseCenterFragment() {

    private lateinit var mListView: ListView
    private lateinit var messageAdapter: MessageListAdapter
    /**
     * Inflated in onCreateView before the list exists, then attached as the ListView footer in
     * onViewCreated, so it is always the last row.
     */
    private lateinit var mFooterView: View
    private lateinit var mLoadIndicator: View
    private lateinit var mLoadStateText: TextView
    private lateinit var multiStateLayout: MultiStateLayout

    /**
     * Next page to request, starting at 1; it advances only after a successful page, so a failed
     * page is asked for again with the same number.
     */
    private var mPage = 1
    /**
     * One of the STATE_ constants, rendered by updateLoadState; a scroll-triggered load sets
     * LOADING first, so further scroll events skip that page while it is in flight.
     */
    private var mLoadState = STATE_IDLE

    /**
     * Passed as the type argument to API.messages for every page request.
     */
    abstract fun loadType(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent because ListView.addFooterView attaches it later.
        mFooterView = inflater.inflate(R.layout.abc_load_more, null, false)
        mLoadIndicator = mFooterView.findViewById(R.id.indicator)
        mLoadStateText = mFooterView.findViewById(R.id.load_state_text)
        return inflater.inflate(R.layout.message_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        multiStateLayout = view.findViewById(R.id.multi_state_layout)
        // Reload runs as a first load, so the result replaces the adapter and uses the multi-state
        // views; after a failed first load mPage is still unchanged, so the same page is
        // requested.
        multiStateLayout.setOnReloadClickListener { loadMessages() }

        mListView = view.findViewById(R.id.list_view)
        mListView.addFooterView(mFooterView)
        mListView.setOnScrollListener(object : AbsListView.OnScrollListener{
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // count includes the footer, so this is true when the footer row is visible at the
                // end of the list; it is checked only when the scroll state changes, not on every
                // onScroll.
                if (view.lastVisiblePosition == view.count - 1) {
                    // 不处于加载状态; a failed page is requested again on the next scroll to the end
                    if (mLoadState == STATE_IDLE || mLoadState == STATE_ERROR) {
                        Logger.debug(TAG, "load more messages.")

                        // 加载更多
                        loadMessages(false)
                    }
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) {
            }
        })
        // Positions include the footer row, which carries no Message, so the safe cast gives null
        // there and the tap is ignored.
        mListView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position: Int, id: Long ->
                Log.d(TAG, "onViewCreated: position = $position")
                val message = parent.getItemAtPosition(position) as? Message
                if (message != null) {
                    readMessage(message)
                }
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The first page is requested here, after onViewCreated has set up the list and the
        // layout.
        loadMessages()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A recreated view starts again from page 1 with an idle footer; the next first load
        // builds a new adapter.
        mPage = 1
        mLoadState = STATE_IDLE
    }

    /**
     * 获取消息列表。
     */
    private fun loadMessages(firstLoad: Boolean = true) {
        // A first load leaves the footer alone, because its outcome is shown by the multi-state
        // layout instead.
        if (!firstLoad) {
            // 标记为加载中，避免重复请求同一页
            mLoadState = STATE_LOADING
            updateLoadState()
        }
        // mPage is read when the call is built, so this request keeps that page number even if
        // mPage changes before it completes.
        superviseCall(API.messages(loadType(), mPage))
            .enqueue(object : Callback<ApiResponse<List<Message>>> {
                override fun onFailure(call: Call<ApiResponse<List<Message>>>, tr: Throwable) {
                    tr.printStackTrace()
                    // A canceled call makes no change to the UI.
                    if (!call.isCanceled) {
                        // This value is always an Error, so the when below always reaches
                        // handleLoadError with the same firstLoad flag.
                        val error: ApiResult<List<Message>> =
                            ApiResult.Error(if (tr is SocketTimeoutException) {
                                "网络连接超时，请稍后重试"
                            } else {
                                "网络连接失败，请稍后重试"
                            })
                        when (error) {
                            is ApiResult.Error -> handleLoadError(firstLoad)
                            is ApiResult.Success -> handleLoadSuccess(firstLoad, error.data)
                            is ApiResult.Nil -> {}
                        }
                    }
                }

                override fun onResponse(
                    call: Call<ApiResponse<List<Message>>>,
                    response: Response<ApiResponse<List<Message>>>
                ) {
                    if (call.isCanceled) {
                        return
                    }

                    // Checks run in order; for example, HTTP 200 with body code 3 gives Error
                    // carrying the server message and code, and code 0 with null data gives Nil.
                    val result: ApiResult<List<Message>> = when {
                        // 检测 HTTP 层是否返回非 200.
                        !response.isSuccessful -> ApiResult.Error("服务器不稳定，请稍后重试")
                        // body 为 null.
                        response.body() == null -> ApiResult.Error("网络连接失败，请稍后重试")
                        // 服务端反馈 code 非 0.
                        response.body()!!.code != 0 -> ApiResult.Error(
                            response.body()!!.message,
                            response.body()!!.code
                        )
                        // 没有数据。
                        response.body()!!.data == null -> ApiResult.Nil

                        else -> ApiResult.Success(response.body()!!.data)
                    }

                    when (result) {
                        is ApiResult.Error -> handleLoadError(firstLoad)
                        is ApiResult.Success -> handleLoadSuccess(firstLoad, result.data)
                        is ApiResult.Nil -> {
                            // Nil on a first load means there are no messages at all; on a later
                            // page it means the list has ended.
                            if (firstLoad) {
                                multiStateLayout.showEmpty()
                            } else {
                                // 更新状态
                                mLoadState = STATE_COMPLETE
                                updateLoadState()
                            }
                        }
                    }
                }
            })
    }

    /**
     * A first load builds a new adapter from the page; later pages are appended to the existing
     * adapter, which must already exist from a successful first load.
     */
    private fun handleLoadSuccess(firstLoad: Boolean, messages: List<Message>) {
        if (firstLoad) {
            // 初次加载，展示内容视图。
            multiStateLayout.showContent()
            messageAdapter = MessageListAdapter(messages)
            mListView.setAdapter(messageAdapter)
        } else {
            mLoadState = STATE_IDLE
            messageAdapter.add(messages)
        }

        // A page shorter than 10 rows is treated as the last one; for example, 7 rows set
        // COMPLETE, while exactly 10 leave the state IDLE so scrolling asks for more.
        if (messages.size < 10) {
            mLoadState = STATE_COMPLETE
        }
        updateLoadState()

        // For example, a full page 1 moves mPage to 2, and the next scroll to the end requests
        // page 2.
        mPage++
    }

    /**
     * A first-load error replaces the whole layout with the error view and its reload button; a
     * later error keeps the list and only marks the footer, so the next scroll to the end retries.
     */
    private fun handleLoadError(firstLoad: Boolean) {
        if (firstLoad) {
            multiStateLayout.showError()
        } else {
            mLoadState = STATE_ERROR
            updateLoadState()
        }
    }

    /**
     * Idle shows "load more", complete shows "no more data", error shows "load failed"; loading
     * hides the text and shows the indicator instead.
     */
    private fun updateLoadState() {
        when (mLoadState) {
            STATE_IDLE -> {
                mLoadStateText.text = "加载更多"
                mLoadStateText.visibility = View.VISIBLE
                mLoadIndicator.visibility = View.GONE
            }

            STATE_COMPLETE -> {
                mLoadStateText.text = "没有更多数据了"
                mLoadStateText.visibility = View.VISIBLE
                mLoadIndicator.visibility = View.GONE
            }

            STATE_LOADING -> {
                mLoadStateText.visibility = View.GONE
                mLoadIndicator.visibility = View.VISIBLE
            }

            STATE_ERROR -> {
                mLoadStateText.text = "加载失败"
                mLoadStateText.visibility = View.VISIBLE
                mLoadIndicator.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the host's loading indicator, which each callback dismisses unless the call was
     * canceled.
     */
    private fun readMessage(message: Message) {
        hostImpl.showLoadIndicator()
        superviseCall(API.readMessage(message.id))
            .enqueue(object : Callback<ApiResponse<Message>> {
                override fun onFailure(call: Call<ApiResponse<Message>>, tr: Throwable) {
                    tr.printStackTrace()
                    if (!call.isCanceled) {
                        hostImpl.dismissLoadIndicator()
                        // Always an Error, so the when shows a toast with the timeout or
                        // connection text chosen here.
                        val error: ApiResult<Message> = ApiResult.Error(if (tr is SocketTimeoutException) {
                            "网络连接超时，请稍后重试"
                        } else {
                            "网络连接失败，请稍后重试"
                        })
                        when (error) {
                            is ApiResult.Error -> requireContext().toast(error.error)
                            is ApiResult.Success -> {}
                            is ApiResult.Nil -> {}
                        }
                    }
                }

                override fun onResponse(call: Call<ApiResponse<Message>>, response: Response<ApiResponse<Message>>) {
                    if (call.isCanceled) {
                        return
                    }
                    
                    hostImpl.dismissLoadIndicator()
                    
                    val result: ApiResult<Message> = when {
                        // 检测 HTTP 层是否返回非 200.
                        !response.isSuccessful -> ApiResult.Error("服务器不稳定，请稍后重试")
                        // body 为 null.
                        response.body() == null -> ApiResult.Error("网络连接失败，请稍后重试")
                        // 服务端反馈 code 非 0.
                        response.body()!!.code != 0 -> ApiResult.Error(response.body()!!.message, response.body()!!.code)
                        // 没有数据。
                        response.body()!!.data == null -> ApiResult.Nil
                        else -> ApiResult.Success(response.body()!!.data)
                    }
                    
                    when (result) {
                        is ApiResult.Error -> requireContext().toast(result.error)
                        is ApiResult.Success -> {
                            // message.isRead is the tapped row's value, not the server's; for
                            // example, an unread count of 3 becomes 2 with no floater update,
                            // while 1 becomes 0 and triggers updateFloater.
                            val userProfile: UserProfile = PluginCache.userProfile
                            // The unread count drops by one when an unread message is read, and
                            // the floater is refreshed only when the count reaches exactly 0.
                            if (!message.isRead) {
                                val unread = userProfile.unread - 1
                                userProfile.unread = unread
                                if (unread == 0) {
                                    PluginHostCompat.updateFloater()
                                }
                            }

                            // The detail shows the message returned by the server, not the list
                            // row.
                            hostImpl.showMessageDetail(result.data)
                        }
                        is ApiResult.Nil -> {}
                    }
                }

            })
    }

    /**
     * ListView rows in plugin_item_message, bound as the RecyclerView MessageAdapter binds them.
     */
    private class MessageListAdapter(messages: List<Message>) : BaseAdapter() {

        /**
         * Copied into a new mutable list so add can append pages without touching the caller's
         * list.
         */
        private val mMessages = messages.toMutableList()

        fun add(messages: List<Message>) {
            mMessages.addAll(messages)
            notifyDataSetChanged()
        }

        override fun getCount() = mMessages.size

        override fun getItem(position: Int) = mMessages[position]

        /**
         * The row id is just the position.
         */
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused; every field and alpha is set on each bind, so nothing from
            // a previous message remains.
            val view = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.plugin_item_message, parent, false)
            val message = getItem(position)
            view.findViewById<TextView>(R.id.message_title).text = message.title
            view.findViewById<TextView>(R.id.message_content).text = message.intro
            // date is in seconds and DateFormat expects milliseconds.
            view.findViewById<TextView>(R.id.message_time).text =
                DateFormat.format("yyyy-MM-dd", message.date.toLong() * 1000)
            // Read messages are dimmed to 0.4 alpha on the icon and all three texts; unread ones
            // are fully opaque.
            val alpha = if (message.isRead) 0.4f else 1f
            for (id in intArrayOf(R.id.message_icon, R.id.message_title, R.id.message_content, R.id.message_time)) {
                view.findViewById<View>(id).alpha = alpha
            }
            return view
        }
    }

    companion object {
        /**
         * Footer states stored in mLoadState; only IDLE and ERROR let a scroll to the end start
         * another page.
         */
        private const val STATE_IDLE = 0
        private const val STATE_LOADING = 1
        private const val STATE_ERROR = 2
        private const val STATE_COMPLETE = 3
        private const val TAG = "BaseMessageFragment"
    }
}
