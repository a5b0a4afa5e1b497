/*
 * Shows a list of games in a layout that switches between content, empty and error states. A
 * presenter loads the games and reports back through the view callbacks. Once games arrive, the
 * adapter is built and its download state collection is passed to the presenter, which queries it
 * and later asks for a redraw. A package-added receiver is registered in onCreate and unregistered
 * in onDestroy, and it forwards each installed package name to the adapter. Lifecycle calls are
 * forwarded to the presenter.
 */
package com.valmelor.sdk.plugin.center.game

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import com.valmelor.sdk.plugin.base.ui.BaseTitleBarActivity
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.internal.Game
import com.valmelor.sdk.plugin.center.widget.MultiStateLayout
import com.valmelor.sdk.plugin.center.widget.showContent
import com.valmelor.sdk.plugin.center.widget.showEmpty
import com.valmelor.sdk.plugin.center.widget.showError

class GamesActivity : BaseTitleBarActivity(), GamesContract.View {

    private lateinit var multiStateLayout: MultiStateLayout

    private lateinit var mListView: ListView
    /**
     * Created only in showGames, so the receiver and updateDownloadStates check isInitialized
     * before touching it.
     */
    private lateinit var mGamesAdapter: GamesAdapter

    private lateinit var mPresenter: GamesPresenter

    // Tells the adapter about newly installed packages.
    private val mAppInstallBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // For a package: URI the scheme-specific part is the package name; intents without
            // data are ignored.
            intent.data?.encodedSchemeSpecificPart?.let {
                Log.d("GamesActivity", "onReceive: $it")
                if (::mGamesAdapter.isInitialized) {
                    mGamesAdapter.onAppInstalled(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_games)

        multiStateLayout = findViewById(R.id.multi_state_layout)
        mListView = findViewById(R.id.list_view)

        findViewById<View>(R.id.abc_back).setOnClickListener {
            finish()
        }

        // The activity serves as both context and view, and loading starts at once; results arrive
        // through showGames, showEmptyGames or showLoadFailed.
        mPresenter = GamesPresenter(this, this).apply {
            loadGames()
        }

        // ACTION_PACKAGE_ADDED broadcasts carry a package: URI, so without the data scheme this
        // filter would match none of them.
        IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addDataScheme("package")
            registerReceiver(mAppInstallBroadcastReceiver, this)
        }

        DownloadService.starter(this)
    }

    override fun onResume() {
        super.onResume()
        mPresenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.onPause()
    }

    override fun onDestroy() {
        mPresenter.onDestroy()
        // Balances the registration in onCreate; it must run once per created activity.
        unregisterReceiver(mAppInstallBroadcastReceiver)
        super.onDestroy()
    }

    override fun showLoadFailed() {
        multiStateLayout.showError()
    }

    override fun showEmptyGames() {
        multiStateLayout.showEmpty()
    }

    override fun showGames(games: MutableList<Game>) {
        multiStateLayout.showContent()
        // Each call builds a new adapter and replaces any earlier one.
        mGamesAdapter = GamesAdapter(this, mPresenter, games)
        mListView.adapter = mGamesAdapter
        // The adapter's download state collection is handed to the presenter before the query
        // starts.
        mPresenter.setQueryDownloadStateInfos(mGamesAdapter.downloadStateInfos)
        mPresenter.queryDownloadStateInfos()
    }

    override fun updateDownloadStates() {
        if (::mGamesAdapter.isInitialized) {
            mGamesAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        fun starter(ctx: Context) {
            ctx.startActivity(Intent(ctx, GamesActivity::class.java))
        }
    }
}
