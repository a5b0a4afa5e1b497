/*
 * Shows a list of gift bags fetched from the plugin API, where the user can claim one or view the
 * code of one already claimed, and a second view of the user's own gift box. One activity switches
 * between the two views through the isLoadGiftBags flag, which the reload button, the back button
 * and the gift box reply callbacks all read. Both views share one RecyclerView and one adapter,
 * and that adapter is created only once a gift bag load succeeds; the gift box then refills it
 * with reset. Each call is passed to manageCall before it is enqueued, and its callbacks return
 * early if the call was canceled.
 */
package com.valmelor.sdk.plugin.center.gift

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.bean.GiftBag
import com.valmelor.sdk.plugin.bean.GiftBagCode
import com.valmelor.sdk.plugin.bean.resp.GiftBagsResp
import com.valmelor.sdk.plugin.center.BaseLoadIndicatorAct
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.setStatusBarColor
import com.valmelor.sdk.plugin.center.widget.showContent
import com.valmelor.sdk.plugin.center.widget.showEmpty
import com.valmelor.sdk.plugin.center.widget.showError
import com.valmelor.sdk.plugin.center.widget.showLoading
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.center.widget.MultiStateLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GiftBagAct : BaseLoadIndicatorAct() {

    companion object {
        private const val TAG = "GiftBagAct"

        /**
         * Starts the activity from any Context with no extras, so it opens on the gift bag list
         * because isLoadGiftBags starts as true.
         */
        fun starter(ctx: Context) {
            ctx.startActivity(Intent(ctx, GiftBagAct::class.java))
        }
    }

    /**
     * The last list from a successful gift bag load, kept so back can restore it after the gift
     * box has refilled the adapter. While it is null, back changes the flag and the button but
     * leaves the layout and the adapter as they are.
     */
    private var mGiftList: List<GiftBag>? = null

    /**
     * The adapter both views share; it stays null until showGiftBags runs, so mGiftAdapter?.reset
     * does nothing before the first successful gift bag load.
     */
    private var mGiftAdapter: GiftAdapter? = null

    // true while the available gift bags are shown, false while the user's gift box is shown
    private var isLoadGiftBags = true

    /**
     * Created on the main thread in field initialization, and used only for the delayed first
     * load.
     */
    private val mHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // content has already been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setStatusBarColor(R.color.plugin_color_primary)
        setContentView(R.layout.plugin_act_gift_bag)

        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }

        // Entering the gift box hides this button; onBackPressed makes it visible again on the way
        // back to the list.
        findViewById<TextView>(R.id.gift_box).setOnClickListener {
            findViewById<TextView>(R.id.gift_box).visibility = View.GONE
            fetchMyGiftBox()
        }

        // Reload retries whichever view the flag names, so fetchMyGiftBox sets the flag before its
        // request can fail.
        findViewById<MultiStateLayout>(R.id.multiStateLayout).setOnReloadClickListener(View.OnClickListener {
            if (isLoadGiftBags) {
                fetchGiftBags()
            } else {
                fetchMyGiftBox()
            }
        })

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@GiftBagAct)

            val dividerItemDecoration = DividerItemDecoration(this@GiftBagAct, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this@GiftBagAct, R.drawable.plugin_divider_horizontal))
            addItemDecoration(dividerItemDecoration)
        }
        // The first load is delayed by 500 ms; onDestroy clears the handler so this callback
        // cannot fire after the activity is destroyed.
        mHandler.postDelayed({ fetchGiftBags() }, 500)
    }

    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // On the gift bag list, back does the default action and closes the activity.
        if (isLoadGiftBags) {
            super.onBackPressed()
            return
        }
        // Leave the gift box and return to the gift bag list
        isLoadGiftBags = true
        findViewById<TextView>(R.id.gift_box).visibility = View.VISIBLE

        // The list is restored from mGiftList rather than fetched again; an empty list shows the
        // empty state and does not reset the adapter.
        mGiftList?.let {
            if (it.isEmpty()) {
                findViewById<MultiStateLayout>(R.id.multiStateLayout).showEmpty()
            } else {
                findViewById<MultiStateLayout>(R.id.multiStateLayout).showContent()
                mGiftAdapter?.reset(it)
            }
        }
    }

    private fun fetchGiftBags() {
        val call = PluginApi.service().giftBags()
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<GiftBagsResp>> {
            override fun onResponse(call: Call<BaseResponse<GiftBagsResp>>, response: Response<BaseResponse<GiftBagsResp>>) {
                // Replies to a canceled call are dropped so no view is touched.
                if (call.isCanceled) {
                    return
                }
                // Only an HTTP success whose body has code 0 shows data; a missing body, a nonzero
                // code or an HTTP error all show the error state.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                    } else if (body.code == 0) {
                        body.data.apply {
                            showGiftBags(giftBags)
                        }
                    } else {
                        findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                    }
                } else {
                    findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                }
            }

            override fun onFailure(call: Call<BaseResponse<GiftBagsResp>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                if (t is SocketTimeoutException) {
                    findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                } else {
                    findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                }
            }
        })
    }

    private fun showGiftBags(giftBags: List<GiftBag>) {
        mGiftList = giftBags
        if (giftBags.isEmpty()) {
            findViewById<MultiStateLayout>(R.id.multiStateLayout).showEmpty()
        } else {
            findViewById<MultiStateLayout>(R.id.multiStateLayout).showContent()
        }
        // A new adapter is built on every successful load, even an empty one, so the gift box
        // can show its items in it; the click handler is attached to it.
        mGiftAdapter = GiftAdapter(giftBags).apply {
            // An item whose got() is true opens its code dialog; otherwise a claim is sent, and
            // the row position goes with it so only that row is redrawn afterwards.
            setItemClickHandler(object : ItemActionHandler<GiftBag> {
                override fun onItemClick(t: GiftBag, pos: Int) {
                    if (t.got()) {
                        showGiftCode(t)
                    } else {
                        takeGiftBag(t, pos)
                    }
                }
            })
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mGiftAdapter
    }

    private fun fetchMyGiftBox() {
        // The flag flips before the request, so reload and back already treat the screen as the
        // gift box while it loads, and the callbacks can spot a return to the list.
        isLoadGiftBags = false
        findViewById<MultiStateLayout>(R.id.multiStateLayout).showLoading()
        val call = PluginApi.service().giftBox()
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<List<GiftBag>>> {
            override fun onResponse(call: Call<BaseResponse<List<GiftBag>>>, response: Response<BaseResponse<List<GiftBag>>>) {
                // A reply that comes after back returned to the gift bags is dropped.
                if (call.isCanceled || isLoadGiftBags) {
                    return
                }
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                    } else if (body.code == 0) {
                        val list = body.data
                        // A null list and an empty list both show the empty state.
                        if (list == null || list.isEmpty()) {
                            findViewById<MultiStateLayout>(R.id.multiStateLayout).showEmpty()
                        } else {
                            findViewById<MultiStateLayout>(R.id.multiStateLayout).showContent()
                            // The gift box items replace the adapter's contents, while mGiftList
                            // keeps the gift bag list for back to restore.
                            mGiftAdapter?.reset(list)
                        }
                    } else {
                        findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                    }
                } else {
                    findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<GiftBag>>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled || isLoadGiftBags) {
                    return
                }
                if (t is SocketTimeoutException) {
                    findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                } else {
                    findViewById<MultiStateLayout>(R.id.multiStateLayout).showError()
                }
            }
        })
    }

    private fun showGiftCode(giftBag: GiftBag) {
        GiftCodeDisplayDialog.newInstance(giftBag).show(supportFragmentManager)
    }

    private fun takeGiftBag(gift: GiftBag, pos: Int) {
        // The indicator covers the claim request; any outcome that is not canceled dismisses it
        // before showing a result.
        showLoadIndicator()
        val call = PluginApi.service().takeGiftBags(gift.id)
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<GiftBagCode>> {
            override fun onResponse(call: Call<BaseResponse<GiftBagCode>>, response: Response<BaseResponse<GiftBagCode>>) {
                if (call.isCanceled) {
                    return
                }
                dismissLoadIndicator()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        ctx.toast("网络连接失败，请稍后重试。")
                    } else if (body.code == 0) {
                        body.data.apply {
                            // The returned code is stored on the clicked GiftBag, and then row pos
                            // is rebound so the row redraws from the updated object.
                            gift.code = code
                            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyItemChanged(pos)
                        }
                    } else {
                        // A nonzero code shows the server's own errorMsg; a missing body or an
                        // HTTP error shows a fixed message instead.
                        ctx.toast(body.errorMsg)
                    }
                } else {
                    ctx.toast("服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<GiftBagCode>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                dismissLoadIndicator()
                // A timeout and any other failure each show their own fixed message.
                if (t is SocketTimeoutException) {
                    ctx.toast("网络连接超时，请稍后重试。")
                } else {
                    ctx.toast("网络连接失败，请稍后重试。")
                }
            }
        })
    }

}
