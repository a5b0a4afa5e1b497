/*
 * Adapter for a RecyclerView list whose first row is a customer-service contact card and whose
 * remaining rows are gift bags. Adapter position 0 is always the service card, so gift rows read
 * mItems at position minus one. Service details come from the PluginCache profile at bind time.
 * Gift button clicks go to the optional ItemActionHandler. reset swaps the list contents and
 * redraws every row, including the card.
 */
package com.valmelor.sdk.plugin.center.gift

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.bean.GiftBag
import com.valmelor.sdk.plugin.bean.UserExtraProfile
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.ext.toast
import android.support.v7.widget.RecyclerView

class GiftAdapter(items: List<GiftBag>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Layout resource ids double as view type codes, so onCreateViewHolder can inflate the
         * viewType value directly.
         */
        private val VIEW_TYPE_GIFT: Int = R.layout.plugin_item_gift
        private val VIEW_TYPE_SERVICE: Int = R.layout.plugin_center_item_vip_service
    }

    /**
     * A private copy filled in init and reset, so later changes to the caller's list do not reach
     * the adapter.
     */
    private val mItems: MutableList<GiftBag> = mutableListOf()

    private var mItemClickHandler: ItemActionHandler<in GiftBag>? = null

    init {
        mItems.addAll(items)
    }

    fun setItemClickHandler(itemActionHandler: ItemActionHandler<in GiftBag>) {
        mItemClickHandler = itemActionHandler
    }

    override fun getItemCount(): Int {
        // The extra row is the service card, so an empty gift list still shows one row.
        return mItems.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) VIEW_TYPE_SERVICE else VIEW_TYPE_GIFT
    }

    /**
     * 创建 [RecyclerView.ViewHolder]
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_SERVICE) {
            val view = inflater.inflate(VIEW_TYPE_SERVICE, parent, false)
            ServiceItemHolder(view)
        } else {
            val view = inflater.inflate(VIEW_TYPE_GIFT, parent, false)
            GiftItemHolder(view)
        }
    }

    /**
     * 绑定 [Holder][RecyclerView.ViewHolder]
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_SERVICE) {
            bindVipService(holder as ServiceItemHolder)
        } else {
            // The raw adapter position is passed on; bindGift does the offset itself.
            bindGift(holder as GiftItemHolder, position)
        }
    }

    private fun bindGift(holder: GiftItemHolder, position: Int) {
        // Shifts past the service row, e.g. position 3 reads mItems[2].
        val gift = mItems[position - 1]
        holder.icon.loadImage(gift.icon)
        holder.title.text = gift.title
        holder.content.text = gift.content
        val percent = gift.residuePercent
        holder.residueBar.progress = percent
        // The doubled percent sign prints a literal %, so percent 40 shows "剩余40%".
        holder.residue.text = String.format("剩余%d%%", percent)

        // The checked state and the label both follow got(), so a gift that is already claimed
        // shows "查看" instead of "领取".
        holder.getBtn.isChecked = gift.got()
        holder.getBtn.text = if (gift.got()) "查看" else "领取"
        holder.getBtn.setOnClickListener {
            // The handler gets the adapter position captured at bind time, which is one more than
            // the gift's index in mItems. With no handler set, the click does nothing.
            mItemClickHandler?.onItemClick(gift, position)
        }
    }

    private fun bindVipService(holder: ServiceItemHolder) {
        // If the cache holds no profile, the card keeps its layout defaults and gets no click
        // listeners.
        val profile = PluginCache.getInstance().get("USER_EXTRA_PROFILE") as UserExtraProfile?
        profile?.run {
            // For "valmelor_game", the layout's default WeChat service content stays in place.
            if (wxServiceName != "valmelor_game") {
                with(holder.itemView.context) {
                    Glide.with(this).load(wxServiceAvatar)
                        .placeholder(R.drawable.plugin_center_ic_service_wx_pro_land)
                        .error(R.drawable.plugin_center_ic_service_wx_pro_land)
                        .into(holder.serviceAvatar)
                    holder.serviceTitle.text = getString(R.string.plugin_center_wx_service)
                    holder.serviceNumber.text = wxServiceName
                    holder.serviceLabel.text =
                        getString(R.string.plugin_center_wx_service_number_label)
                }
            }

            // An empty QQ number leaves the layout's default text in place.
            if (!TextUtils.isEmpty(qqServiceNum)) {
                holder.qqServiceNum.text = qqServiceNum
            }

            with(holder.itemView.context) {
                holder.serviceNumber.setOnClickListener {
                    // Reads the number shown at click time, which is either the layout default or
                    // wxServiceName.
                    val number = holder.serviceNumber.text
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText(null, number)
                    cm.setPrimaryClip(clipData)
                    toast("号码已复制到剪切板")
                }

                holder.qqServiceNum.setOnClickListener {
                    val qq = holder.qqServiceNum.text
                    // The QQ number currently shown is placed in the uin parameter of an mqq chat
                    // URI.
                    val url = "mqq://im/chat?chat_type=crm&uin=$qq"
                    try {
                        // Any exception from startActivity, such as no app handling the scheme, is
                        // swallowed, so the tap has no effect.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (ignore: Exception) {
                    }
                }
            }
        }
    }

    fun reset(items: List<GiftBag>) {
        mItems.clear()
        mItems.addAll(items)
        // Redraws every row, so the service card is bound again along with the gifts.
        notifyDataSetChanged()
    }

    /**
     * Views are looked up once when the holder is created and reused on each bind.
     */
    class GiftItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.gift_icon)
        val title: TextView = view.findViewById(R.id.gift_title)
        val residueBar: ProgressBar = view.findViewById(R.id.gift_residue_Bar)
        val residue: TextView = view.findViewById(R.id.gift_residue)

        val content: TextView = view.findViewById(R.id.gift_content)
        val getBtn: CheckedTextView = view.findViewById(R.id.gift_get)
    }

    class ServiceItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val serviceTitle: TextView = view.findViewById(R.id.plugin_center_wx_service_title)
        val serviceAvatar: ImageView = view.findViewById(R.id.plugin_center_wx_service_avatar)
        val serviceNumber: TextView = view.findViewById(R.id.plugin_center_wx_service_number)
        val serviceLabel: TextView = view.findViewById(R.id.plugin_center_wx_service_number_label)
        val qqServiceNum: TextView = view.findViewById(R.id.plugin_center_qq_service_number)
    }
}
