/*
 * Shows a list of games and passes their download events from a presenter to the list adapter.
 * onCreate sets up the refresh layout, the multi-state layout and the RecyclerView, attaches a
 * GamesPresenter, asks it for games after 500 ms and registers a package-install receiver. The
 * presenter answers through showGames or showLoadFailed, then through the onDownload callbacks.
 * Those callbacks depend on the adapter that showGames builds, and onDestroy hands off to the
 * presenter and unregisters the receiver.
 */
package com.valmelor.sdk.plugin.center.game

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.bean.Game
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.setStatusBarColor
import com.valmelor.sdk.plugin.center.widget.showContent
import com.valmelor.sdk.plugin.center.widget.showEmpty
import com.valmelor.sdk.plugin.center.widget.MultiStateLayout
import com.valmelor.sdk.plugin.widget.ScrollChildSwipeRefreshLayout
import com.valmelor.sdk.util.Logger
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

class GamesAct : Activity(), GamesContract.View {

    /**
     * Assigned only when showGames gets a non-empty list; as a lateinit it throws if read before
     * that.
     */
    private lateinit var mGameAdapter: GamesAdapter

    private lateinit var mPresenter: GamesContract.Presenter

    companion object {

        private const val TAG = "GamesAct"

        /**
         * Starts the screen with no extras, so it always opens on a fresh load.
         */
        fun starter(ctx: Context) {
            val intent = Intent(ctx, GamesAct::class.java)
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setStatusBarColor(this, R.color.plugin_color_primary)

        setContentView(R.layout.plugin_act_recommend_games)
        findViewById<ImageView>(R.id.back).setOnClickListener { super.onBackPressed() }

        // 下拉刷新UI初始化
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeResources(R.color.plugin_color_primary)
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).setScrollUpChild(findViewById<MultiStateLayout>(R.id.multiStateLayout))
        // Pull-to-refresh stays off until a successful load enables it; after an error it is off
        // again, so a retry comes only from the reload click.
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).isEnabled = false
        // Fetches again; showGames clears the refreshing spinner when the result arrives.
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { mPresenter.fetchGames() }

        // 多状态布局
        findViewById<MultiStateLayout>(R.id.multiStateLayout).setOnReloadClickListener(View.OnClickListener { mPresenter.fetchGames() })

        // 列表初始化
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.plugin_divider_offset_start_16))
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(divider)

        // 初始化Presenter
        mPresenter = GamesPresenter()
        // Attached before the delayed fetch, so the presenter has a view to call back.
        mPresenter.onAttach(this)

        // get data
        Handler().postDelayed({ mPresenter.fetchGames() }, 500)

        // Package broadcasts carry a "package:" URI, so the filter needs that data scheme to
        // match; for data "package:com.example.game" the receiver reads "com.example.game".
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addDataScheme("package")
        this.registerReceiver(mAppInstallBroadcastReceiver, intentFilter)
    }

    /**
     * A property initialised with the instance, so it already exists when onCreate registers it.
     */
    private val mAppInstallBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val pkg = intent.data?.encodedSchemeSpecificPart
            if (pkg != null) {
                Logger.d(TAG, "onReceive: $pkg")
                // Reads the adapter from the RecyclerView, so an install before any list is shown
                // finds no adapter and is ignored.
                val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter
                if (adapter is GamesAdapter) {
                    adapter.onAppInstalled(pkg)
                }
            }
        }
    }

    override fun onDestroy() {
        mPresenter.onDestroy()
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(mAppInstallBroadcastReceiver)
        super.onDestroy()
    }

    override fun showLoadFailed() {
        // Turns refresh off so the error view's reload is the only retry path.
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).isEnabled = false
        // error state
        findViewById<MultiStateLayout>(R.id.multiStateLayout).viewState = MultiStateLayout.VIEW_STATE_ERROR
    }

    override fun showGames(games: List<Game>) {
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).isEnabled = true
        // Stops the spinner when the load was started by a pull.
        findViewById<ScrollChildSwipeRefreshLayout>(R.id.refreshLayout).isRefreshing = false
        // An empty result leaves the RecyclerView's adapter as it was and only switches the
        // visible state.
        if (games.isEmpty()) {
            findViewById<MultiStateLayout>(R.id.multiStateLayout).showEmpty()
        } else {
            findViewById<MultiStateLayout>(R.id.multiStateLayout).showContent()
            // Each non-empty result replaces the adapter with a new one; item clicks send the
            // row's DownloadInfo to the presenter.
            mGameAdapter = GamesAdapter(games)
            mGameAdapter.setItemActionHandler(object: ItemActionHandler<DownloadInfo> {
                override fun onItemClick(t: DownloadInfo, pos: Int) {
                    mPresenter.downloadBtnClick(t)
                }
            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = mGameAdapter
        }
    }

    override fun onDownloadStart(tag: Any?) {
        if (tag != null) {
            // The tag is cast to String, the key the adapter uses to find the row; a non-String
            // tag throws.
            mGameAdapter.onDownloadStart(tag as String)
        }
    }

    override fun onDownloadProgress(tag: Any?, speed: String?, currentOffset: Long) {
        // A progress update with no speed text is dropped.
        if (tag != null && speed != null) {
            mGameAdapter.onDownloadProgress(tag as String, speed, currentOffset)
        }
    }

    override fun onDownloadCancel(tag: Any?) {
        if (tag != null) {
            mGameAdapter.onDownloadCancel(tag as String)
        }
    }

    override fun onDownloadError(tag: Any?) {
        if (tag != null) {
            mGameAdapter.onDownloadError(tag as String)
        }
    }

    override fun onDownloadCompleted(tag: Any?) {
        if (tag != null) {
            mGameAdapter.onDownloadCompleted(tag as String)
        }
    }

    @SuppressLint("InflateParams")
    override fun showNoWifiAlert() {
        // Builds a new dialog on each call, with a transparent window background so only the
        // inflated layout is drawn.
        val alertDialog = Dialog(this)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Inflated with no parent because setContentView attaches it, which is why the inflate
        // lint is suppressed.
        val view = LayoutInflater.from(this).inflate(R.layout.plugin_center_dialog_no_wifi, null, false)
        // Only this button starts the pending download. btn_cancel just closes the dialog.
        view.findViewById<View>(R.id.btn_sure).setOnClickListener {
            alertDialog.dismiss()
            mPresenter.startPendingDownload()
        }
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener {
            alertDialog.dismiss()
        }
        alertDialog.setContentView(view)
        alertDialog.show()
    }
}
