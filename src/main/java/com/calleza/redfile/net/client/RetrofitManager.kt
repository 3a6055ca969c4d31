/*
 * Keeps one Retrofit instance that converts bodies through CryptoConverterFactory and returns
 * RxJava 2 Observables, using OkHttpManager's client.
 */
package com.calleza.redfile.net.client

import com.calleza.redfile.net.converter.CryptoConverterFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * @description Retrofit
 */
object RetrofitManager {

    /** Server address, read when the Retrofit instance is built; the system property redfile.baseUrl overrides it. */
    var baseUrl: String = System.getProperty("redfile.baseUrl") ?: " http://files.example/service/"
    private var retrofit: Retrofit? = null
    private val builder: Retrofit.Builder = Retrofit.Builder().run {
        addConverterFactory(CryptoConverterFactory.create())
        addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    fun getRetrofit(): Retrofit {
        // baseUrl and the client are read only on the first call, so changing baseUrl afterwards
        // does not affect the cached instance.
        if (retrofit == null) {
            builder.baseUrl(baseUrl).client(OkHttpManager.getInstance().getClient())
            retrofit = builder.build()
        }
        return retrofit!!
    }

}
