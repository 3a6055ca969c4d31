/*
 * Reads an encrypted response body as UTF-8 text, decrypts it through CryptoUtil and parses the
 * JSON with Gson into the type Retrofit asked for.
 */
package com.calleza.redfile.net.converter;

import androidx.annotation.NonNull;

import com.calleza.redfile.util.CryptoUtil;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import retrofit2.Converter;

/**
 * Decrypts the response body and deserializes it into the target type.
 *
 * @param <T> the type parameter
 */
public class CryptoResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private static final Gson serializer = new Gson();
    private Type type;

    /**
     * @param type the type
     */
    CryptoResponseBodyConverter(Type type) {
        this.type = type;
    }

    @Override
    public T convert(@NonNull ResponseBody value) throws IOException {
        BufferedSource bufferedSource = Okio.buffer(value.source());
        // The whole body is read into memory before decryption, and the source is closed right
        // after reading.
        String response = bufferedSource.readUtf8();
        bufferedSource.close();
        try {
            String content = CryptoUtil.INSTANCE.decryptMessage(response);
            return serializer.fromJson(content, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }
}
