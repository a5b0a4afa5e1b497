package com.valmelor.sdk.plugin.center

import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.data.AccountRepository
import com.valmelor.sdk.plugin.center.internal.NewAvatar

// Stores the new avatar url in the saved account of the current user
internal class AvatarUpdateTask(private val result: ApiResult.Success<NewAvatar>) : () -> Unit {
    /**
     * Runs on an IO thread and reads the user id at run time, not at creation.
     */
    override fun invoke() {
        AccountRepository.getInstance().updateAccountAvatar(PluginCache.userProfile.userId, result.data.url)
    }
}
