/*
 * Notifies registered observers, with no argument, after mobile binding or real-name
 * authentication.
 */
package com.valmelor.sdk.plugin.center

import java.util.Observable

object BindMobileOrRealnameAuthObservable : Observable() {

    fun onBindMobile() {
        setChanged()
        notifyObservers()
    }

    /**
     * This does the same as onBindMobile, so observers cannot tell which of the two events fired.
     */
    fun onRealnameAuth() {
        setChanged()
        notifyObservers()
    }

}
