/*
 * Callback for a click on an item of type T, together with its position.
 */
package com.valmelor.sdk.plugin.center

interface ItemActionHandler<T> {

    fun onItemClick(item: T, position: Int)

}
