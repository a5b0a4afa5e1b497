/*
 * Shows a two-page pager of unread and read messages, switched by two tab buttons that live in the
 * host's title bar instead of this fragment's own view. onCreateView builds the tab bar and hands
 * it to hostImpl. onViewCreated wires the tabs to the pager. onActivityCreated attaches the
 * adapter, and onDestroyView takes the tab bar back off the host. The button fields must be set in
 * onCreateView before onViewCreated uses them.
 */
package com.valmelor.sdk.plugin.center.message

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valmelor.sdk.plugin.center.BaseCenterFragment
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.hostImpl

class MessagesFragment : BaseCenterFragment() {

    private lateinit var mUnreadBtn: View
    private lateinit var mReadBtn: View
    private lateinit var mPager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent because it goes into the host's title bar, not into this
        // fragment's layout.
        val titleBar = inflater.inflate(R.layout.message_tabs, null, false)
        mUnreadBtn = titleBar.findViewById(R.id.unread)
        mReadBtn = titleBar.findViewById(R.id.read)
        hostImpl.addTitleBarCustomView(titleBar)
        return inflater.inflate(R.layout.fragment_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPager = view.findViewById(R.id.pager)
        mUnreadBtn.setOnClickListener {
            mPager.currentItem = 0
        }
        mReadBtn.setOnClickListener {
            mPager.currentItem = 1
        }
        mPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener(){
            override fun onPageSelected(position: Int) {
                // The button for the page on show is disabled. At position 0, unread is disabled
                // and read is enabled; at position 1 it is the reverse.
                mUnreadBtn.setEnabled(position != 0)
                mReadBtn.setEnabled(position == 0)
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The child fragment manager keeps the two page fragments nested under this fragment's
        // lifecycle.
        mPager.adapter = MessagePagerAdapter(childFragmentManager)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the addTitleBarCustomView call in onCreateView, so the tabs do not stay in
        // the title bar after this view is gone.
        hostImpl.removeTitleBarCustomView()
    }

    private class MessagePagerAdapter(fm:FragmentManager): FragmentStatePagerAdapter(fm){
        override fun getItem(pos: Int): Fragment {
            return if (pos == 0){
                UnreadMessageFrag.newInstance()
            }else{
                ReadMessageFrag.newInstance()
            }
        }

        override fun getCount(): Int = 2

    }

    companion object {

        fun newInstance(): MessagesFragment {
            return MessagesFragment()
        }
    }

}
