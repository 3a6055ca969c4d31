package com.calleza.redfile.net.client

import com.calleza.redfile.net.converter.CryptoConverterFactory
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * @description Retrofit
 */
object RetrofitManager {

    private var retrofit: Retrofit? = null
    private val builder: Retrofit.Builder = Retrofit.Builder().run {
        baseUrl(" http://files.example/service/")
        addConverterFactory(CryptoConverterFactory.create())
        addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    }

    fun getRetrofit(): Retrofit {
        if (retrofit == null) {
            builder.client(OkHttpManager.getInstance().getClient())
            retrofit = builder.build()
        }
        return retrofit!!
    }

}
