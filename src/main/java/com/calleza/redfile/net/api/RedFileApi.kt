package com.calleza.redfile.net.api

import com.calleza.redfile.bean.BaseEntity
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * @description 网络接口
 */
interface RedFileApi {

    /**
     * 检查版本
     */
    @POST("api/v1.0/getVersion")
    fun getVersion(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 验证码验证
     */
    @POST("api/v1.0/verifyCode")
    fun verifyCode(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 登录
     */
    @POST("api/v1.0/login")
    fun login(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 修改密码
     */
    @POST("api/v1.0/modifyPassword")
    fun modifyPassword(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 提交反馈
     */
    @POST("api/v1.0/uploadFeedback")
    fun uploadFeedback(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 注册
     */
    @POST("api/v1.0/userRegister")
    fun userRegister(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 找回密码
     */
    @POST("api/v1.0/retrievePassword")
    fun retrievePassword(@Body params: Map<String, String?>): Observable<BaseEntity>

    /**
     * 获取PGP验证码
     */
    @POST("api/v1.0/getPGPVerifyCode")
    fun getPgpVerifyCode(@Body params: Map<String, String?>): Observable<BaseEntity>
}
