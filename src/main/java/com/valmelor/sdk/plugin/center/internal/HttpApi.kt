package com.valmelor.sdk.plugin.center.internal

import com.valmelor.sdk.internal.http.createHttpService

/**
 * Retrofit服务
 */
internal val API: HttpService by lazy { createHttpService(HttpService::class.java) }
