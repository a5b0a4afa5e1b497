package com.valmelor.sdk.plugin.center

object PersistentCache {

    private val mCache = LinkedHashMap<String, Any>()

    fun <T : Any> put(key: String, value: T) {
        mCache[key] = value
    }


    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = mCache[key] as? T


    /**
     * Returns defaultValue only when the key is absent. Because T is erased, a value of another
     * type is not rejected here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T = mCache[key] as? T ?: defaultValue


}
