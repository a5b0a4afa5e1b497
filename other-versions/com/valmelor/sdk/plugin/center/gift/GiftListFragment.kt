/*
 * Loads the gift list from the server into a ListView and lets the user claim a gift or view its
 * code. Loading starts in onActivityCreated and runs again on onRetry. The response is checked in
 * stages (HTTP status, body, code, then data) and leads to the error, empty or content state.
 * Tapping a row either opens the code dialog or goes through takeGift, which may first send the
 * user to bind a mobile or pass realname auth. A successful claim writes the returned code into
 * the tapped Gift and refreshes the adapter, so that row updates in place.
 */
package com.valmelor.sdk.plugin.center.gift

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.center.BaseMultiStateFragment
import com.valmelor.sdk.plugin.center.BindMobileOrRealnameAuthObservable
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.UserCenterActivity
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.plugin.center.internal.Gift
import com.valmelor.sdk.plugin.center.internal.GiftCode
import com.valmelor.sdk.plugin.center.internal.GiftsWrap
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Must be hosted by a GiftsActivity: realTakeGift and its callbacks cast the activity to it, so
 * any other host throws ClassCastException once a gift is claimed.
 */
class GiftListFragment : BaseMultiStateFragment() {

    companion object {
        fun newInstance() = GiftListFragment()
    }

    /**
     * Set in onContentViewCreated; the root of the inflated layout must be a ListView or the cast
     * there fails.
     */
    private lateinit var mListView: ListView
    /**
     * Assigned only in showGifts. The claim callback calls notifyDataSetChanged on it, which works
     * because a claim can only start from a row click handled by this adapter.
     */
    private lateinit var mAdapter: GiftsAdapter

    override fun onCreateContentView(layoutInflater: LayoutInflater): View {
        return layoutInflater.inflate(R.layout.abc_list, null, false)
    }

    override fun onContentViewCreated(contentView: View) {
        mListView = contentView as ListView
        // A transparent selector means pressing a row draws no highlight.
        mListView.selector = ColorDrawable(Color.TRANSPARENT)
    }

    override fun onRetry() {
        loadGifts()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // First load of the list; onRetry repeats the same request after an error.
        loadGifts()
    }

    private fun loadGifts() {
        superviseCall(API.loadGifts()).enqueue(object :
                Callback<ApiResponse<GiftsWrap>> {
            override fun onFailure(call: Call<ApiResponse<GiftsWrap>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call returns before touching the view state. A timeout gets its own
                // message, and any other throwable gets a general one.
                if (call.isCanceled) return
                val result = ApiResult.Error(
                        when (tr) {
                            is SocketTimeoutException -> "网络连接超时，请稍后重试"
                            else -> "网络连接失败，请稍后重试"
                        }
                )
                switchToErrorState()
            }

            override fun onResponse(call: Call<ApiResponse<GiftsWrap>>,
                                    resp: Response<ApiResponse<GiftsWrap>>) {
                // Checks run in order: an HTTP failure, a missing body or a non-zero code each
                // switch to the error state and stop; only code 0 reaches the data check.
                if (call.isCanceled) return
                if (!resp.isSuccessful) {
                    val result = ApiResult.Error("服务器不稳定，请稍后重试")
                    switchToErrorState()
                    return
                }
                val response = resp.body()
                if (response == null) {
                    val result = ApiResult.Error("网络连接失败，请稍后重试")
                    switchToErrorState()
                    return
                }
                if (response.code != 0) {
                    val result = ApiResult.Error(response.message, response.code)
                    switchToErrorState()
                    return
                }
                // With code 0 but null data, the list shows the empty state.
                if (response.data == null) {
                    val result: ApiResult<GiftsWrap> = ApiResult.Nil
                    when (result) {
                        is ApiResult.Error -> switchToErrorState()
                        ApiResult.Nil -> switchToEmptyState()
                        is ApiResult.Success ->
                            if (result.data.gifts.isNullOrEmpty())
                                switchToEmptyState()
                            else showGifts(result.data.gifts)
                    }
                } else {
                    // With data present, a null or empty gifts list shows the empty state;
                    // otherwise the rows are shown.
                    val result: ApiResult<GiftsWrap> = ApiResult.Success(response.data)
                    when (result) {
                        is ApiResult.Error -> switchToErrorState()
                        is ApiResult.Success ->
                            if (result.data.gifts.isNullOrEmpty())
                                switchToEmptyState()
                            else showGifts(result.data.gifts)
                    }
                }
            }
        })
    }

    private fun showGifts(gifts: List<Gift>) {
        // An empty list shows the empty state rather than an empty ListView. Each non-empty call
        // builds a fresh adapter, replacing the previous adapter and its click handler.
        if (gifts.isEmpty()) {
            switchToEmptyState()
            return
        }

        switchToContentState()

        mAdapter = GiftsAdapter(gifts)
        mAdapter.itemClickHandler = object : ItemActionHandler<Gift>() {
            override fun onItemClick(t: Gift, position: Int) {
                handleGiftItemClick(t)
            }
        }
        mListView.adapter = mAdapter
    }

    private fun handleGiftItemClick(gift: Gift) {
        // A gift for which got() is true only opens the code dialog, and no request is sent.
        if (gift.got()) {
            showGiftCode(gift)
        } else {
            takeGift(gift)
        }
    }

    private fun showGiftCode(giftBag: Gift) {
        val bottomSheet = GiftDisplayDialog.newInstance(giftBag)
        // The dialog is shown on the activity's supportFragmentManager, not on this fragment's
        // child manager.
        bottomSheet.show(requireActivity().supportFragmentManager)
    }

    private fun takeGift(gift: Gift) {
        // Type 5 needs a bound mobile and type 6 needs realname auth, both read from the cached
        // profile; when the requirement is missing, the user is redirected instead of claiming.
        // Every other type claims directly.
        when (gift.type) {
            5 -> {
                if (PluginCache.getUserProfile().hasBoundMobile()) {
                    realTakeGift(gift)
                } else {
                    startBindMobile()
                }
            }
            6 -> {
                if (PluginCache.getUserProfile().isRealnameAuth) {
                    realTakeGift(gift)
                } else {
                    startRealnameAuth()
                }
            }
            else -> realTakeGift(gift)
        }
    }

    private fun startBindMobile() {
        // The observable is notified first, then UserCenterActivity is started with 34, and then
        // the current activity is finished.
        BindMobileOrRealnameAuthObservable.onBindMobile()
        val activity = requireActivity()
        UserCenterActivity.starter(activity, 34)
        activity.finish()
    }

    private fun startRealnameAuth() {
        // Same sequence as startBindMobile, with the realname-auth notification and 51.
        BindMobileOrRealnameAuthObservable.onRealnameAuth()
        val activity = requireActivity()
        UserCenterActivity.starter(activity, 51)
        activity.finish()
    }

    private fun realTakeGift(gift: Gift) {
        val courier = requireActivity() as GiftsActivity
        // The indicator shown here is dismissed in both callbacks, except when the call was
        // cancelled, which returns first.
        courier.showLoadIndicator()
        val call = API.takeGift(gift.id)
        superviseCall(call)
        call.enqueue(object :
                Callback<ApiResponse<GiftCode>> {
            override fun onFailure(call: Call<ApiResponse<GiftCode>>, tr: Throwable) {
                tr.printStackTrace()
                if (call.isCanceled) return
                val courier = requireActivity() as GiftsActivity
                courier.dismissLoadIndicator()
                val result = ApiResult.Error(
                        when (tr) {
                            is SocketTimeoutException -> "网络连接超时，请稍后重试"
                            else -> "网络连接失败，请稍后重试"
                        }
                )
                // Claim failures only show a toast; the list state and the gift stay unchanged.
                val context = requireContext()
                context.toast(result.error)
            }

            override fun onResponse(call: Call<ApiResponse<GiftCode>>, resp: Response<ApiResponse<GiftCode>>) {
                if (call.isCanceled) return
                val courier = requireActivity() as GiftsActivity
                courier.dismissLoadIndicator()
                // An HTTP failure, a missing body or a non-zero code each toast a message and
                // stop. Code 0 with null data dismisses the indicator and changes nothing else.
                if (!resp.isSuccessful) {
                    val result = ApiResult.Error("服务器不稳定，请稍后重试")
                    val context = requireContext()
                    context.toast(result.error)
                    return
                }
                val response = resp.body()
                if (response == null) {
                    val result = ApiResult.Error("网络连接失败，请稍后重试")
                    val context = requireContext()
                    context.toast(result.error)
                    return
                }
                if (response.code != 0) {
                    val result = ApiResult.Error(response.message, response.code)
                    val context = requireContext()
                    context.toast(result.error)
                    return
                }
                if (response.data == null) {
                    val result: ApiResult<GiftCode> = ApiResult.Nil
                    val context = requireContext()
                    when (result) {
                        is ApiResult.Error -> context?.toast(result.error)
                        is ApiResult.Success -> {
                            gift.code = result.data.code
                            mAdapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    val result: ApiResult<GiftCode> = ApiResult.Success(response.data)
                    val context = requireContext()
                    when (result) {
                        is ApiResult.Error -> context?.toast(result.error)
                        is ApiResult.Success -> {
                            // Writing the code into the Gift held by the adapter and then
                            // notifying the adapter redraws that row without reloading the list.
                            gift.code = result.data.code
                            mAdapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        })
    }
}
