/*
 * Holds a single mutable age that Gson maps from the JSON key "age".
 */
package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

data class Realname(
    @SerializedName("age")
    var age: Int
)
