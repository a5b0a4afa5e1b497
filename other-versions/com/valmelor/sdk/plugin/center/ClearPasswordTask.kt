/*
 * Deletes the stored password and login record for the cached user and sets the CHANGED_PASSWORD
 * preference to true. It then posts PostRestartTask to the UI thread, keeping the outer chain that
 * RestartRunnable follows back to the fragment.
 */
package com.valmelor.sdk.plugin.center

import com.valmelor.sdk.internal.AsyncExecutor
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.data.AccountRepository
import com.valmelor.sdk.util.Preferences

internal class ClearPasswordTask(val outer: ExecuteCallCallback) : () -> Unit {
    override fun invoke() {
        val userProfile = PluginCache.getUserProfile()
        val repository = AccountRepository.getInstance()
        repository.deleteAccountPassword(userProfile.userId)
        repository.deleteLoginRecordByUserId(userProfile.userId)
        Preferences.putBoolean("CHANGED_PASSWORD", true)
        AsyncExecutor.runOnUiThread(PostRestartTask(this))
    }
}
