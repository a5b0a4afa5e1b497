// Stands in for the host SDK: the outcome of a call as the new plug-in code sees it.
// Not sealed: the callers' `when` statements name only some of the cases.
package com.valmelor.sdk.internal.http

abstract class ApiResult<out T> {
    class Success<out T>(val data: T) : ApiResult<T>()
    class Error(val error: String, val code: Int = -1) : ApiResult<Nothing>()
    object Nil : ApiResult<Nothing>()
}
