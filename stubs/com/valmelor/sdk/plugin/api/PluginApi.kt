// Stands in for the host SDK: the old plug-in API on the account server.
package com.valmelor.sdk.plugin.api

import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.internal.http.createHttpService
import com.valmelor.sdk.plugin.bean.BillItem
import com.valmelor.sdk.plugin.bean.ExitAd
import com.valmelor.sdk.plugin.bean.Game
import com.valmelor.sdk.plugin.bean.GiftBag
import com.valmelor.sdk.plugin.bean.GiftBagCode
import com.valmelor.sdk.plugin.bean.NewAvatar
import com.valmelor.sdk.plugin.bean.UserExtraProfile
import com.valmelor.sdk.plugin.bean.resp.GiftBagsResp
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

object PluginApi {
    private val service: Service by lazy { createHttpService(Service::class.java) }

    fun service(): Service = service

    interface Service {
        @FormUrlEncoded
        @POST("Personal/exitAd")
        fun exitAd(@FieldMap map: Map<String, String> = emptyMap()): Call<BaseResponse<ExitAd>>

        /** type: "notice" or "bind". */
        @FormUrlEncoded
        @POST("Auth/sendmsg")
        fun smsCode(@Field("mobile") mobile: String, @Field("type") type: String): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/v2/modifyPassword")
        fun firstAlterPwd(@Field("newpwd") newPwd: String): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/v2/modifyPassword")
        fun alterPwd(@Field("password") oldPwd: String, @Field("newpwd") newPwd: String): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/v2/modifyPassword")
        fun findBackPassword(
            @Field("mobile") mobile: String,
            @Field("newpwd") newPwd: String,
            @Field("yzm") smsCode: String
        ): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/bindMobile")
        fun bindMobile(@Field("mobile") mobile: String, @Field("encrypt") smsCode: String): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/changeMobile")
        fun alterMobile(
            @Field("mobile") oldMobile: String,
            @Field("newmobile") newMobile: String,
            @Field("encrypt") smsCode: String
        ): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/welfare")
        fun giftBags(@FieldMap map: Map<String, String> = emptyMap()): Call<BaseResponse<GiftBagsResp>>

        @FormUrlEncoded
        @POST("Personal/my_libao")
        fun giftBox(@FieldMap map: Map<String, String> = emptyMap()): Call<BaseResponse<List<GiftBag>>>

        @FormUrlEncoded
        @POST("Personal/get_one_card")
        fun takeGiftBags(@Field("gift_pack_id") id: String): Call<BaseResponse<GiftBagCode>>

        /** beforeId: "-1" for the newest page, else the id of the last record held. */
        @FormUrlEncoded
        @POST("Personal/chargeListInApp")
        fun bill(@Field("last_id") beforeId: String): Call<BaseResponse<List<BillItem>>>

        @FormUrlEncoded
        @POST("Personal/v2/myfeedbackgame")
        fun feedback(
            @Field("type") type: Int,
            @Field("mobile") contact: String,
            @Field("say") desc: String,
            @Field("rolename") roleName: String,
            @Field("roleLevel") roleLevel: String,
            @Field("serverName") serverName: String
        ): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/recommend_in_app")
        fun games(@FieldMap map: Map<String, String> = emptyMap()): Call<BaseResponse<List<Game>>>

        @FormUrlEncoded
        @POST("Personal/editNickname")
        fun alterNickname(@Field("nickname") nickname: String): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/wxcodeforaward")
        fun exchangeCode(@Field("name") code: String): Call<BaseResponse<Any>>

        @FormUrlEncoded
        @POST("Personal/personalCenter")
        fun getUserExtraProfile(@FieldMap map: Map<String, String> = emptyMap()): Call<BaseResponse<UserExtraProfile>>

        @FormUrlEncoded
        @POST("Personal/certify")
        fun authentication(@Field("name") name: String, @Field("card") idCard: String): Call<BaseResponse<Any>>

        /** Parts: userid, sessionid, photos (avatar.jpg). */
        @POST("Personal/up_header_photo")
        fun uploadAvatar(@Body body: MultipartBody): Call<BaseResponse<NewAvatar>>

        /** "yyyy-MM-dd". */
        @FormUrlEncoded
        @POST("Personal/editBirthday")
        fun setBirthday(@Field("birthday") birthday: String): Call<BaseResponse<Any>>

        /** Parts: userid, sessionid, appId, type, contact, content, photos[]. */
        @POST("Personal/v2/suggest")
        fun complaint(@Body body: MultipartBody): Call<BaseResponse<Any>>
    }
}
