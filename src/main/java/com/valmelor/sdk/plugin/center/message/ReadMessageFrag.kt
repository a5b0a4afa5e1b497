/*
 * BaseMessageFragment with load type 1, listing the read messages.
 */
package com.valmelor.sdk.plugin.center.message

/**
 * 已读消息
 */
class ReadMessageFrag : BaseMessageFragment() {

    override fun loadType() = 1

    companion object {
        fun newInstance() = ReadMessageFrag()
    }
}
