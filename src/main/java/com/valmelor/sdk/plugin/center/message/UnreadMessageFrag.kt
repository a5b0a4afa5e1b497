/*
 * BaseMessageFragment with load type 0, listing the unread messages.
 */
package com.valmelor.sdk.plugin.center.message

/**
 * 未读消息
 */
class UnreadMessageFrag : BaseMessageFragment() {

    override fun loadType() = 0

    companion object {
        fun newInstance() = UnreadMessageFrag()
    }
}
