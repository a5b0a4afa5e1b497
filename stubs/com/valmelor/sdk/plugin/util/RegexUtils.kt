// Stands in for the host SDK: the old plug-in API's input checks.
package com.valmelor.sdk.plugin.util

import com.valmelor.sdk.plugin.base.isIDCard18 as idCard18

object RegexUtils {
    fun isIDCard18(id: String): Boolean = id.idCard18()
}
