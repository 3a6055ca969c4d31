/*
 * Retrofit converter factory that returns the encrypting request converter and a decrypting
 * response converter for every body type, ignoring the annotations.
 */
package com.calleza.redfile.net.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public class CryptoConverterFactory extends Converter.Factory {
    public static CryptoConverterFactory create() {
        return new CryptoConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new CryptoRequestBodyConverter<>();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // The declared response type is passed on so Gson can build that type, including generic
        // ones, from the decrypted JSON.
        return new CryptoResponseBodyConverter<>(type);
    }
}
