/*
 * Splits the game list screen into a presenter that loads games and handles download clicks, and a
 * view that shows results and receives download events keyed by task tag.
 */
package com.valmelor.sdk.plugin.center.game

import com.valmelor.sdk.plugin.bean.Game

interface GamesContract {
    interface Presenter {
        fun onAttach(view: View)
        fun onDestroy()
        fun fetchGames()
        fun downloadBtnClick(info: DownloadInfo)
        fun startPendingDownload()
    }

    interface View {
        fun showNoWifiAlert()
        fun showLoadFailed()
        fun showGames(games: List<Game>)
        fun onDownloadStart(tag: Any?)
        fun onDownloadProgress(tag: Any?, speed: String?, currentOffset: Long)
        fun onDownloadCancel(tag: Any?)
        fun onDownloadError(tag: Any?)
        fun onDownloadCompleted(tag: Any?)
    }
}
