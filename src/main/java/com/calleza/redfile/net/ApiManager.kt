/*
 * Holds one app-wide RedFileApi, built from the shared Retrofit on the first getApi call and
 * returned unchanged afterwards.
 */
package com.calleza.redfile.net

import com.calleza.redfile.net.api.RedFileApi
import com.calleza.redfile.net.client.RetrofitManager

/**
 * @description Api管理器
 */
class ApiManager private constructor() {

    private var api: RedFileApi?= null

    companion object {
        private val instance = ApiManager()

        fun getInstance(): ApiManager = instance
    }

    fun getApi(): RedFileApi? {
        if (api == null) {
            api = RetrofitManager.getRetrofit().create(RedFileApi::class.java)
        }
        return api
    }


}
