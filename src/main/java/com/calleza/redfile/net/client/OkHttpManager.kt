/*
 * Builds the single OkHttpClient that RetrofitManager hands to Retrofit, created on the first
 * getClient call and reused after.
 */
package com.calleza.redfile.net.client

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * @description OkHttp请求配置
 */
class OkHttpManager private constructor() {

    private var client: OkHttpClient?= null

    companion object {
        private val instance: OkHttpManager = OkHttpManager()
        fun getInstance(): OkHttpManager{
            return instance
        }
    }

    private fun createClientBuilder(): OkHttpClient.Builder {
        OkHttpClient.Builder().run {
            // Each read and each connect gives up after 30 seconds, failing the call with an
            // exception.
            readTimeout(30, TimeUnit.SECONDS)
            connectTimeout(30, TimeUnit.SECONDS)
            val loggerInterceptor = HttpLoggingInterceptor()
            // Level NONE means the interceptor logs nothing, and raising the level turns on
            // request and response logging.
            loggerInterceptor.level = HttpLoggingInterceptor.Level.NONE
            if (!interceptors().contains(loggerInterceptor)) {
                addInterceptor(loggerInterceptor)
            }
            return this
        }
    }

    fun getClient(): OkHttpClient {
        if (client == null) {
            client = createClientBuilder().build()
        }
        return client!!
    }
}
