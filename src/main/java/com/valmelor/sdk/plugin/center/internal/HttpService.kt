/*
 * Declares the personal center's Retrofit endpoints, each a POST whose Call yields an ApiResponse
 * wrapper around the payload type. Most methods are form-encoded, sending their arguments as
 * fields under the keys given in Field or FieldMap. complaint and uploadAvatar instead post a
 * multipart body that the caller builds. The service is created lazily through API, and no request
 * runs until a returned Call is executed or enqueued. Three password methods share the
 * Personal/v2/modifyPassword path and differ only in the fields they send: mobile, new password
 * and code; old and new password; or the new password alone.
 */
package com.valmelor.sdk.plugin.center.internal

import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.plugin.base.internal.RealnameAuthResult
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Kotlin default arguments such as type = 0, pageSize = 10 and the empty maps are filled in at the
 * Kotlin call site, so Retrofit still receives every value. For example, messages(page = 2) posts
 * type=0, page=2 and pagesize=10. Field keys differ from parameter names and must match the server
 * exactly: smsCode is sent as encrypt in bindMobile and alterMobile but as yzm in
 * alterPwdOfMobile, and contact goes out as mobile in feedback. Void and Void? responses carry no
 * payload, while the list, message, gift code and avatar calls return typed data.
 */
internal interface HttpService {

    /**
     * 消息列表
     */
    @FormUrlEncoded
    @POST("Personal/message")
    fun messages(
            @Field("type") type: Int = 0,
            @Field("page") page: Int,
            @Field("pagesize") pageSize: Int = 10
    ): Call<ApiResponse<List<Message>>>

    /**
     * 吐槽
     */
    @POST("Personal/v2/suggest")
    fun complaint(
            @Body body: MultipartBody
    ): Call<ApiResponse<Void>>

    /**
     * 游戏问题反馈
     */
    @FormUrlEncoded
    @POST("Personal/v2/myfeedbackgame")
    fun feedback(
            @Field("type") problemType: Int,
            @Field("mobile") contact: String,
            @Field("say") problemDesc: String,
            @Field("rolename") roleName: String,
            @Field("roleLevel") roleLevel: String,
            @Field("serverName") serverName: String
    ): Call<ApiResponse<Void>>

    /**
     * 绑定手机号
     * @param mobile          手机号
     * @param smsCode       短信验证码
     */
    @FormUrlEncoded
    @POST("Personal/bindMobile")
    fun bindMobile(
            @Field("mobile") mobile: String,
            @Field("encrypt") smsCode: String
    ): Call<ApiResponse<Void?>>

    /**
     * 修改手机号
     * @param mobile            旧手机号
     * @param newMobile      新手机号
     * @param smsCode         短信验证码
     */
    @FormUrlEncoded
    @POST("Personal/changeMobile")
    fun alterMobile(
            @Field("mobile") mobile: String,
            @Field("newmobile") newMobile: String,
            @Field("encrypt") smsCode: String
    ): Call<ApiResponse<Void?>>

    /**
     * 实名认证
     * @param name    姓名
     * @param id        身份证号码
     */
    @FormUrlEncoded
    @POST("Personal/certify")
    fun authentication(@Field("name") name: String, @Field("card") id: String): Call<ApiResponse<RealnameAuthResult>>

    /**
     * 官方实名认证
     * @param name    姓名
     * @param id        身份证号码
     */
    @FormUrlEncoded
    @POST("Personal/certify_gov")
    fun officialAuthentication(@Field("name") name: String, @Field("card") id: String): Call<ApiResponse<RealnameAuthResult>>

    /**
     * 修改密码（忘记密码）
     * @param mobile：用户输入手机号。
     * @param password：用户输入密码。
     * @param smsCode         用户获取的验证码。
     */
    @FormUrlEncoded
    @POST("Personal/v2/modifyPassword")
    fun alterPwdOfMobile(@Field("mobile") mobile: String, @Field("newpwd") password: String, @Field("yzm") smsCode: String): Call<ApiResponse<Void?>>

    /**
     * 读取消息
     */
    @FormUrlEncoded
    @POST("Personal/read_message")
    fun readMessage(@Field("id") messageId: String): Call<ApiResponse<Message>>

    /**
     * 生日设置
     */
    @FormUrlEncoded
    @POST("Personal/editBirthday")
    fun setBirthday(@Field("birthday") birthday: String): Call<ApiResponse<Void>>

    /**
     * 修改昵称
     */
    @FormUrlEncoded
    @POST("Personal/editNickname")
    fun alterNickname(@Field("nickname") nickname: String): Call<ApiResponse<Void>>

    /**
     * 修改密码（旧密码）
     * @param pwd：用户输入的原密码。
     * @param newPwd：用户输入的新密码。
     */
    @FormUrlEncoded
    @POST("Personal/v2/modifyPassword")
    fun alterPwdOfOldPwd(@Field("password") pwd: String, @Field("newpwd") newPwd: String): Call<ApiResponse<Void?>>

    /**
     * 首次修改密码
     * @param newPwd：用户输入的新密码。
     */
    @FormUrlEncoded
    @POST("Personal/v2/modifyPassword")
    fun firstAlterPwd(@Field("newpwd") newPwd: String): Call<ApiResponse<Void?>>

    /**
     * 礼包
     */
    @FormUrlEncoded
    @POST("Personal/welfare")
    fun loadGifts(@FieldMap map: Map<String, String> = emptyMap()): Call<ApiResponse<GiftsWrap>>

    /**
     * 领取礼包
     */
    @FormUrlEncoded
    @POST("Personal/get_one_card")
    fun takeGift(@Field("gift_pack_id") giftId: String): Call<ApiResponse<GiftCode>>

    /**
     * 我的礼包
     */
    @FormUrlEncoded
    @POST("Personal/my_libao")
    fun loadMyGifts(@FieldMap map: Map<String, String> = emptyMap()): Call<ApiResponse<List<Gift>>>

    /**
     * 心意码兑换
     */
    @FormUrlEncoded
    @POST("Personal/wxcodeforaward")
    fun exchangeKey(@Field("name") key: String): Call<ApiResponse<Void>>

    /**
     * 修改头像
     */
     @POST("Personal/up_header_photo")
    fun uploadAvatar(@Body body: MultipartBody): Call<ApiResponse<NewAvatar>>

    /**
     * 推荐游戏
     */
    @FormUrlEncoded
    @POST("Personal/recommend_in_app")
    fun games(@FieldMap map: Map<String, String> = emptyMap()): Call<ApiResponse<List<Game>>>

    /**
     * 获取用户个人中心额外信息
     */
    @FormUrlEncoded
    @POST("Personal/personalCenter")
    fun getUserProfileExtra(@FieldMap map: Map<String, String> = emptyMap()): Call<ApiResponse<UserProfileExtra>>

    /**
     * 短信验证码
     */
    @FormUrlEncoded
    @POST("Auth/sendmsg")
    fun smsCode(@Field("mobile") mobile: String, @Field("type") type: String): Call<ApiResponse<Void?>>

    /**
     * 消费明细
     */
    @FormUrlEncoded
    @POST("Personal/chargeListInApp")
    fun bill(@Field("page") page: Int): Call<ApiResponse<List<PayRecord>>>
}
