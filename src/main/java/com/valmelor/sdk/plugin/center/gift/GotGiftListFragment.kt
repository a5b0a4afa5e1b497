/*
 * Loads the user's received gifts through API.loadMyGifts, wrapped by superviseCall, and maps each
 * outcome onto the states of BaseMultiStateFragment. Failures, non-success HTTP, a missing body or
 * a nonzero code lead to the error state. Null data or an empty list lead to the empty state, and
 * anything else builds a GiftsAdapter. A load runs from onActivityCreated and again from onRetry.
 * The content view must be the ListView set in onContentViewCreated before showGotGifts runs, and
 * clicking an item opens GiftDisplayDialog.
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
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.center.BaseMultiStateFragment
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.plugin.center.internal.Gift
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 我的礼包界面
 */
class GotGiftListFragment : BaseMultiStateFragment() {

  companion object {
    fun newInstance(): GotGiftListFragment {
      return GotGiftListFragment()
    }
  }

  private lateinit var mListView: ListView
  private lateinit var mAdapter: GiftsAdapter

  override fun onCreateContentView(layoutInflater: LayoutInflater): View {
    return layoutInflater.inflate(R.layout.abc_list, null, false)
  }

  override fun onContentViewCreated(contentView: View) {
    // The cast requires the root of R.layout.abc_list to be a ListView. The transparent selector
    // removes the highlight on row press.
    mListView = contentView as ListView
    mListView.selector = ColorDrawable(Color.TRANSPARENT)
  }

  /**
   * A retry sends the whole request again; on success the adapter is rebuilt.
   */
  override fun onRetry() {
    loadGotGifts()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    loadGotGifts()
  }

  private fun loadGotGifts() {
    val call = superviseCall(API.loadMyGifts())
    call.enqueue(object : Callback<ApiResponse<List<Gift>>> {
      override fun onFailure(call: Call<ApiResponse<List<Gift>>>, tr: Throwable) {
        tr.printStackTrace()
        // A cancelled call returns without changing the displayed state.
        if (call.isCanceled) {
          return
        }
        // A timeout and other failures get different messages, but both lead only to
        // switchToErrorState, which is not given the message.
        val result = if (tr is SocketTimeoutException) {
          ApiResult.Error("网络连接超时，请稍后重试")
        } else {
          ApiResult.Error("网络连接失败，请稍后重试")
        }
        when (result) {
          is ApiResult.Error -> switchToErrorState()
        }
      }

      override fun onResponse(call: Call<ApiResponse<List<Gift>>>, resp: Response<ApiResponse<List<Gift>>>) {
        if (call.isCanceled) {
          return
        }

        // This branch handles an HTTP status outside the success range, before the body is read.
        if (!resp.isSuccessful) {
          val result = ApiResult.Error("服务器不稳定，请稍后重试")
          when (result) {
            is ApiResult.Error -> switchToErrorState()
          }
          return
        }

        val apiResp = resp.body()
        // This covers a successful status that arrives without a body.
        if (apiResp == null) {
          val result = ApiResult.Error("网络连接失败，请稍后重试")
          when (result) {
            is ApiResult.Error -> switchToErrorState()
          }
          return
        }

        // Any nonzero code in the body counts as an error, even when the HTTP response succeeded.
        if (apiResp.code != 0) {
          val result = ApiResult.Error(apiResp.message, apiResp.code)
          when (result) {
            is ApiResult.Error -> switchToErrorState()
          }
          return
        }

        // Null data maps to Nil, shown as the empty state; only Success reaches showGotGifts.
        val result = if (apiResp.data == null) ApiResult.Nil else ApiResult.Success(apiResp.data)
        when (result) {
          is ApiResult.Error -> switchToErrorState()
          ApiResult.Nil -> switchToEmptyState()
          is ApiResult.Success ->
            showGotGifts(result.data)
        }
      }
    })
  }

  private fun showGotGifts(gifts: List<Gift>) {
    // An empty list gives the same empty state as null data.
    if (gifts.isEmpty()) {
      switchToEmptyState()
      return
    }

    switchToContentState()
    // Each non-empty load builds a fresh adapter and replaces the previous one. mAdapter is first
    // set here, so nothing may read it before a non-empty result arrives.
    mAdapter = GiftsAdapter(gifts)
    mAdapter.setItemClickHandler(object : ItemActionHandler<Gift> {
      override fun onItemClick(t: Gift, position: Int) {
        handleGiftItemClick(t)
      }
    })
    mListView.adapter = mAdapter
  }

  private fun handleGiftItemClick(gift: Gift) {
    // The dialog is shown through the host activity's fragment manager, not through this
    // fragment's child manager.
    val dialog = GiftDisplayDialog.newInstance(gift)
    dialog.show(requireActivity().supportFragmentManager)
  }
}
