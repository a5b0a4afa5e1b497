@file:JvmName("BaseCenterFragmentKt")

package com.valmelor.sdk.plugin.center

/**
 * Shorthand for userCenterHost, with the same requirement that the context is a UserCenterHost.
 */
val BaseCenterFragment.hostImpl: UserCenterHost get() = userCenterHost
