// Stands in for the host SDK: its small utilities (logging, preferences, files, sizes, permissions).
package com.valmelor.sdk.util

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import com.valmelor.sdk.plugin.base.PluginHostCompat
import java.io.File
import java.security.MessageDigest

object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun debug(tag: String, msg: String) = d(tag, msg)
}

/** The SDK's settings, shared with the host. The old and new names of the auto-login key are kept equal. */
object Preferences {
    private val aliases = mapOf("AUTO_LOGIN" to "AUTO_LOGIN_ENABLED", "AUTO_LOGIN_ENABLED" to "AUTO_LOGIN")

    val prefs: SharedPreferences
        get() = PluginHostCompat.context.getSharedPreferences("host_sdk_prefs", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean) = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) {
        val editor = prefs.edit().putBoolean(key, value)
        aliases[key]?.let { editor.putBoolean(it, value) }
        editor.apply()
    }
}

object FileUtils {
    fun deleteAllInDir(dir: File): Boolean = dir.listFiles()?.all { it.deleteRecursively() } ?: true

    fun copyFile(src: File, dest: File): Boolean = try {
        src.copyTo(dest, overwrite = true)
        true
    } catch (e: Exception) {
        false
    }
}

object FileIOUtils {
    fun writeFileFromBytesByStream(file: File, bytes: ByteArray): Boolean = try {
        file.parentFile?.mkdirs()
        file.outputStream().use { it.write(bytes) }
        true
    } catch (e: Exception) {
        false
    }
}

object DensityUtils {
    fun dip2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}

object KYUtils {
    /** The host game's name. */
    fun getAppName(): String = PluginHostCompat.context.getAppName().toString()
}

object EncryptUtils {
    /** MD5 as upper-case hex. */
    fun encryptMD5ToString(data: String): String =
        MessageDigest.getInstance("MD5").digest(data.toByteArray()).joinToString("") { "%02X".format(it) }
}

object NetworkUtils {
    @Suppress("DEPRECATION")
    fun isWifiConnected(ctx: Context): Boolean {
        val info = (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }
}

val Int.dp: Float get() = this * Resources.getSystem().displayMetrics.density

fun getDp(value: Int): Int = DensityUtils.dip2px(value.toFloat())

fun Context.getAppName(): CharSequence = applicationInfo.loadLabel(packageManager)

/** A FileProvider content Uri (authority "<package>.fileprovider") on N and later, else a file Uri. */
fun getUriForFile(file: File): Uri {
    val context = PluginHostCompat.context
    return if (Build.VERSION.SDK_INT >= 24) FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    else Uri.fromFile(file)
}

fun hasPermissions(ctx: Context, perms: Array<String>): Boolean =
    perms.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

fun Context.hasRWExternalStoragePermission(): Boolean = hasPermissions(
    this, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
)

fun CharSequence?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
