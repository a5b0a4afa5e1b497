/*
 * Shows a paged list of bill records from the plugin API and switches a MultiStateLayout between
 * its content, empty and error states. onViewCreated wires the reload button and the list layout,
 * onActivityCreated sets the title and starts the first fetch, and fetchBills sends each reply to
 * handleResp or handleLoadFail. A non-empty first page creates mAdapter with a load-more listener,
 * and later pages are added to that same adapter.
 */
package com.valmelor.sdk.plugin.center.bill

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.bean.BillItem
import com.valmelor.sdk.plugin.center.BaseCenterFrag
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.widget.showContent
import com.valmelor.sdk.plugin.center.widget.showEmpty
import com.valmelor.sdk.plugin.center.widget.showError
import com.valmelor.sdk.plugin.center.widget.MultiStateLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BillFragment: BaseCenterFrag() {

    /**
     * Assigned only in handleResp when a first page arrives with items, and replaced on each such
     * load; load-more and its failure path rely on it already being set.
     */
    private lateinit var mAdapter: BillAdapter

    companion object {
        private const val TAG = "BillFragment"

        fun newInstance(): BillFragment {
            return BillFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_bill, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reload runs the first-page fetch again, which rebuilds the adapter on success.
        this@BillFragment.view!!.findViewById<MultiStateLayout>(R.id.multiStateLayout)
                .setOnReloadClickListener(object: View.OnClickListener {
                    override fun onClick(v: View) {
                        fetchBills()
                    }
                })

        with(this@BillFragment.view!!.findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(activity)
            addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_func_bill)
        fetchBills()
    }

    private fun createTestItems(): List<BillItem> {
        val items = mutableListOf<BillItem>()
        for (i in 0..10) {
            items.add(BillItem().apply {
                datetime = 1533101812
                productName = "钻石*100"
                sum = "100"
                status = "unpay"
            })
        }
        return items
    }

    private fun fetchBills(isLoadMore: Boolean = false) {
        // "-1" requests the first page; for load-more the adapter's last item id is sent, so the
        // server returns the records that follow it.
        val beforeId = if (isLoadMore) mAdapter.lastItemId() else "-1"
        val call = PluginApi.service().bill(beforeId)
        manageCall(call)
        call.enqueue(object: Callback<BaseResponse<List<BillItem>>> {
            override fun onResponse(call: Call<BaseResponse<List<BillItem>>>, response: Response<BaseResponse<List<BillItem>>>) {
                // A canceled call returns early, so no state change is applied to the views.
                if (call.isCanceled) return
                if (response.isSuccessful) {
                    // Success needs an HTTP success, a non-null body and code 0; a non-zero code,
                    // a null body or an HTTP error all go to handleLoadFail.
                    response.body()?.let {
                        if (it.code == 0) {
                            handleResp(isLoadMore, it.data)
                        } else {
                            handleLoadFail(isLoadMore)
                        }
                    } ?: handleLoadFail(isLoadMore)
                } else {
                    handleLoadFail(isLoadMore)
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<BillItem>>>, t: Throwable) {
                t.printStackTrace()
                // Cancellation is checked after printing, so canceled calls still log their stack
                // trace.
                if (call.isCanceled) return
                when(t) {
                    is SocketTimeoutException -> {
                        handleLoadFail(isLoadMore)
                    }
                    else -> {
                        handleLoadFail(isLoadMore)
                    }
                }
            }

        })
    }

    private fun handleResp(loadMore: Boolean, items: List<BillItem>?) {
        // A null list is treated like an empty one: on the first page it shows the empty state,
        // and during load-more the adapter is told no more items exist.
        if (items == null || items.isEmpty()) {
            if (!loadMore) {
                view!!.findViewById<MultiStateLayout>(R.id.multiStateLayout).showEmpty()
            } else {
                mAdapter.onCompleted()
            }
        } else {
            if (loadMore) {
                // Load-more state is cleared before the new page is appended.
                mAdapter.onFinishLoad()
                mAdapter.add(items)
            } else {
                view!!.findViewById<MultiStateLayout>(R.id.multiStateLayout).showContent()

                // A fresh adapter per first-page load drops any earlier pages; its listener
                // fetches the next page with isLoadMore set to true.
                mAdapter = BillAdapter(items)
                mAdapter.setOnLoadMoreListener(object: BillAdapter.OnLoadMoreListener {
                    override fun onLoadMore() {
                        fetchBills(true)
                    }
                })
                view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
            }
        }
    }

    private fun handleLoadFail(loadMore: Boolean) {
        // A failed load-more is reported to the adapter and leaves the loaded list in place, while
        // a failed first page shows the error state, whose reload button calls fetchBills again.
        if (loadMore) {
            mAdapter.onLoadFail()
        } else {
            view!!.findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
        }
    }

}
