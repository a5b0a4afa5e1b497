/*
 * Shows a fixed list of games in a RecyclerView, where each row's button label and colour follow
 * that game's download and install state. The constructor builds one DownloadInfo per game in the
 * same order as the game list, so a row position indexes both lists. It then reads each game's
 * saved download status from okdownload's StatusUtil and checks whether the package is installed.
 * Download callbacks and install notices find the matching DownloadInfo by package name, update it
 * and redraw every row. Button clicks go to the handler given to setItemActionHandler.
 */
package com.valmelor.sdk.plugin.center.game

import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.liulishuo.okdownload.StatusUtil
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.DOWNLOAD_DIR
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.bean.Game
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.installed
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.util.Logger
import android.support.v7.widget.RecyclerView

import java.io.File

class GamesAdapter(private val mItems: List<Game>) : RecyclerView.Adapter<GamesAdapter.GameViewHolder>() {
    /**
     * One entry per game, at the same index as in mItems; bindGameHolder reads
     * mDownloadInfos[position], so both lists must keep the same length and order.
     */
    private val mDownloadInfos: MutableList<DownloadInfo> = mutableListOf()

    /**
     * Null until setItemActionHandler is called; clicks before then do nothing because of the safe
     * call.
     */
    private var itemActionHandler: ItemActionHandler<DownloadInfo>? = null

    init {
        mItems.forEach {
            val info = DownloadInfo()
            info.packageName = it.packageName
            info.url = it.src
            info.fileName = apkFileName(it.name)
            mDownloadInfos.add(info)
        }
        // Runs once, at construction; later state changes arrive only through the onDownload
        // methods and onAppInstalled.
        queryDownloadStatus()
    }

    /**
     * Replaces both path separators so the name cannot reach into a subdirectory; for example
     * "A/B\C" becomes "A_B_C.apk".
     */
    private fun apkFileName(name: String): String {
        return "${name.replace('/', '_').replace('\\', '_')}.apk"
    }

    private fun queryDownloadStatus() {
        for (info in mDownloadInfos) {
            // Looks up the saved state of this URL and file name in DOWNLOAD_DIR and hands it to
            // initStatus, which sets the status the binder switches on.
            val status = StatusUtil.getStatus(info.url, DOWNLOAD_DIR, info.fileName)
            info.initStatus(status)
            info.isInstalled = ctx.installed(info.packageName)
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // VIEW_TYPE_ITEM holds a layout resource id, so it goes straight to inflate; attachToRoot
        // is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(VIEW_TYPE_ITEM, parent, false)
        return GameViewHolder(view)
    }

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        bindGameHolder(holder, position)
    }

    private fun bindGameHolder(holder: GameViewHolder, position: Int) {
        val game = mItems[position]
        holder.gameIcon.loadImage(game.icon)
        holder.gameName.text = game.name
        with(holder.gameDownloadCount) {
            text = holder.itemView.context.getString(R.string.plugin_fmt_game_download_count, game.downloadCount, game.size)
        }

        val info = mDownloadInfos[position]
        // The listener captures this row's info and position at bind time; every state change
        // calls notifyDataSetChanged, so rows are rebound and the captured values stay current.
        holder.downloadBtn.setOnClickListener { itemActionHandler?.onItemClick(info, position) }
        // An installed game always shows the open label and its intro, whatever its download
        // status.
        if (info.isInstalled) {
            holder.downloadBtn.text = "打开"
            holder.gameIntro.text = game.intro
            // The cast requires the button background in the layout to be a GradientDrawable,
            // otherwise it throws ClassCastException; setColor then changes its fill.
            val gradientDrawable = holder.downloadBtn.background as GradientDrawable
            gradientDrawable.setColor(ContextCompat.getColor(ctx, R.color.plugin_download_open))
        } else {
            var colorRes: Int = R.color.plugin_download_pending
            // Status 1 is set by onDownloadStart, 2 by onDownloadCancel, 3 by onDownloadError and
            // 4 by onDownloadCompleted, and 0 means no download yet; each case sets the label and
            // colour. Any other value keeps the label the recycled button already had and uses the
            // pending colour.
            when (info.status) {
                0 -> {
                    holder.downloadBtn.text = "下载"
                    colorRes = R.color.plugin_download_pending
                }
                1 -> {
                    holder.downloadBtn.text = "暂停"
                    colorRes = R.color.plugin_download_downloading
                }
                2 -> {
                    holder.downloadBtn.text = "继续"
                    colorRes = R.color.plugin_download_pause
                }
                3 -> {
                    holder.downloadBtn.text = "重试"
                    colorRes = R.color.plugin_download_error
                }
                4 -> {
                    holder.downloadBtn.text = "安装"
                    colorRes = R.color.plugin_download_completed
                }
                else -> {
                }
            }
            val gradientDrawable = holder.downloadBtn.background as GradientDrawable
            gradientDrawable.setColor(ContextCompat.getColor(ctx, colorRes))
            // While downloading, the intro line shows speed, bytes so far formatted by
            // Formatter.formatFileSize, and game.size with "M" appended, so a size of "50" gives a
            // total of "50M".
            if (info.status == 1) {
                val speed = info.speed
                val progress = Formatter.formatFileSize(ctx, info.progress)
                val total = game.size + "M"
                holder.gameIntro.text = String.format("%s   %s/%s", speed, progress, total)
            } else {
                holder.gameIntro.text = game.intro
            }
        }
    }

    fun setItemActionHandler(itemActionHandler: ItemActionHandler<DownloadInfo>) {
        this.itemActionHandler = itemActionHandler
    }

    /**
     * Callbacks are keyed by package name, which the presenter uses as the task tag; an unknown
     * tag is ignored. Each change redraws every row, not only the changed one.
     */
    fun onDownloadStart(tag: String) {
        getDownloadInfoForTag(tag)?.run {
            status = 1
            notifyDataSetChanged()
        }
    }

    /**
     * Updates only speed and offset; the binder shows them only while status is 1.
     */
    fun onDownloadProgress(tag: String, speed: String, currentOffset: Long) {
        getDownloadInfoForTag(tag)?.run {
            this.speed = speed
            this.progress = currentOffset
            notifyDataSetChanged()
        }
    }

    /**
     * A cancelled download moves to status 2, which the button offers to resume.
     */
    fun onDownloadCancel(tag: String) {
        getDownloadInfoForTag(tag)?.run {
            status = 2
            notifyDataSetChanged()
        }
    }

    fun onDownloadError(tag: String) {
        getDownloadInfoForTag(tag)?.run {
            status = 3
            notifyDataSetChanged()
        }
    }

    fun onDownloadCompleted(tag: String) {
        getDownloadInfoForTag(tag)?.run {
            status = 4
            notifyDataSetChanged()
        }
    }

    /**
     * Marks the matching entry installed, redraws so its button shows the open label, then deletes
     * its APK from DOWNLOAD_DIR.
     */
    fun onAppInstalled(packageName: String) {
        getDownloadInfoForTag(packageName)?.run {
            isInstalled = true
            notifyDataSetChanged()
            File(DOWNLOAD_DIR, fileName).delete()
            Logger.d("GamesAdapter", "onAppInstalled: 删除安装包")
        }
    }

    /**
     * Returns the first entry with this package name, or null when none matches.
     */
    private fun getDownloadInfoForTag(tag: String): DownloadInfo? {
        return mDownloadInfos.firstOrNull { it.packageName == tag }
    }

    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val gameIcon: ImageView = view.findViewById(R.id.game_icon)
        val gameName: TextView = view.findViewById(R.id.game_name)
        val gameDownloadCount: TextView = view.findViewById(R.id.game_download_count)
        val gameIntro: TextView = view.findViewById(R.id.game_intro)
        val downloadBtn: Button = view.findViewById(R.id.game_download)
    }

    companion object {
        /**
         * Holds a layout id despite its name; getItemViewType is not overridden, so every row uses
         * this one layout.
         */
        private const val VIEW_TYPE_ITEM = R.layout.plugin_item_game
    }
}
