// Stands in for the host SDK: the in-memory session cache (logged-in user, extra profile,
// first-password flag). The old `com.valmelor.sdk.plugin.PluginCache` reads and writes this one.
package com.valmelor.sdk.plugin.base

import com.google.gson.Gson

typealias UserProfile = com.valmelor.sdk.plugin.bean.UserProfile

object PluginCache {
    private val values = HashMap<String, Any>()
    private val gson = Gson()
    private var user: UserProfile? = null

    /** The logged-in user; the host (or a test) sets it at login. Reading it with nobody logged in throws. */
    var userProfile: UserProfile
        @JvmName("userProfileValue") get() = user ?: throw IllegalStateException("no user is logged in")
        set(value) {
            user = value
        }

    fun getUserProfile(): UserProfile = userProfile

    val userProfileOrNull: UserProfile? @JvmName("userProfileOrNullValue") get() = user

    fun getUserProfileOrNull(): UserProfile? = user

    /** True while the account has never set a password (the old-password field is hidden). */
    var firstAlterPassword = false

    /** The two generations name the extra-profile entry differently; both name one entry. */
    private fun slot(key: String) = if (key == "USER_EXTRA_PROFILE") "USER_PROFILE_EXTRA" else key

    fun put(key: String, value: Any) {
        values[slot(key)] = value
    }

    inline fun <reified T> get(key: String): T? = get(key, T::class.java)

    /** A value stored as the other generation's class is handed over converted through its JSON form. */
    fun <T> get(key: String, type: Class<T>): T? {
        val value = values[slot(key)] ?: return null
        return if (type.isInstance(value)) type.cast(value) else gson.fromJson(gson.toJson(value), type)
    }

    /** Ends the session: the user and every cached value are dropped. */
    fun clear() {
        user = null
        firstAlterPassword = false
        values.clear()
    }
}
