// Stands in for the host SDK: the old name of the saved-accounts store, keyed by username.
package com.valmelor.sdk.internal.data

import com.valmelor.sdk.plugin.base.data.AccountRepository

object KYSDKRepository {
    private val repository get() = AccountRepository.getInstance()

    fun updateLoggedUserAvatar(username: String?, url: String) {
        repository.accounts.filter { it.username == username }.forEach { it.avatar = url }
    }

    fun deleteLoggedUserPwd(username: String?) {
        repository.accounts.filter { it.username == username }.forEach { it.password = null }
    }

    fun deleteAllLoginRecord() {
        repository.loginRecords.clear()
    }
}
