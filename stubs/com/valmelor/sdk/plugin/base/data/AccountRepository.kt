// Stands in for the host SDK: the host's local store of saved accounts and recent logins.
package com.valmelor.sdk.plugin.base.data

class AccountRepository private constructor() {

    class Account(val userId: String, val username: String?, var password: String?, var avatar: String?)

    /** Saved accounts; the host (or a test) adds them at login. */
    val accounts: MutableList<Account> = java.util.Collections.synchronizedList(mutableListOf())

    /** User ids of recent logins, newest first. */
    val loginRecords: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun updateAccountAvatar(userId: String, avatarUrl: String) {
        accounts.filter { it.userId == userId }.forEach { it.avatar = avatarUrl }
    }

    companion object {
        private val instance = AccountRepository()

        @JvmStatic
        fun getInstance() = instance
    }
}
