// Stands in for the host SDK: the Retrofit services of the plug-in, all on one base URL.
package com.valmelor.sdk.internal.http

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.valmelor.sdk.plugin.APP_ID
import com.valmelor.sdk.plugin.SESSION_ID
import com.valmelor.sdk.plugin.UID
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/** System property holding the account server's base URL, e.g. `http://127.0.0.1:8080/`. */
const val BASE_URL_PROPERTY = "plugin.api.baseUrl"

/**
 * The base URL is read on every request, so services made before the server started (or
 * restarted on another port) follow it. Form bodies get the user's identity appended.
 */
private val client: OkHttpClient by lazy {
    OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val base = System.getProperty(BASE_URL_PROPERTY)?.let { HttpUrl.parse(it) }
            ?: throw IOException("$BASE_URL_PROPERTY is not set")
        val url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()
        val body = request.body()
        val newBody = if (body is FormBody) {
            FormBody.Builder().apply {
                for (i in 0 until body.size()) addEncoded(body.encodedName(i), body.encodedValue(i))
                add("appId", APP_ID.toString())
                add("userid", UID)
                add("sessionid", SESSION_ID)
            }.build()
        } else body
        chain.proceed(request.newBuilder().url(url).method(request.method(), newBody).build())
    }.build()
}

/** `data` of a `Void` response is skipped (Gson cannot build a Void on a modular JDK). */
private object VoidAdapter : TypeAdapter<Void>() {
    override fun write(out: JsonWriter, value: Void?) {
        out.nullValue()
    }

    override fun read(reader: JsonReader): Void? {
        reader.skipValue()
        return null
    }
}

private val retrofit: Retrofit by lazy {
    Retrofit.Builder()
        .baseUrl("http://127.0.0.1/")
        .client(client)
        // Callbacks on the main thread, as on a device (on a plain JVM Retrofit would use OkHttp's threads).
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().registerTypeAdapter(Void::class.java, VoidAdapter).create()))
        .build()
}

fun <T> createHttpService(service: Class<T>): T = retrofit.create(service)
