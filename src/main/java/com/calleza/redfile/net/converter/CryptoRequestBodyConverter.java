/*
 * Turns each outgoing request object into JSON with a shared Gson instance, encrypts that text
 * through CryptoUtil and sends the result as a plain-text UTF-8 body.
 */
package com.calleza.redfile.net.converter;

import androidx.annotation.NonNull;

import com.calleza.redfile.util.CryptoUtil;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

/**
 * 自定义的转换类，实现Converter中的convert方法，
 * 将请求对象序列化并加密为请求体。
 *
 * @param <T> the type parameter
 */
public class CryptoRequestBodyConverter<T> implements Converter<T, RequestBody> {

    /**
     * The body is labeled text/plain because it holds the encrypted string rather than JSON.
     */
    private static final MediaType mediaType = MediaType.parse("text/plain; charset=UTF-8");
    private static final Gson serializer = new Gson();

    @Override
    public RequestBody convert(@NonNull T value) throws IOException {
        String content = CryptoUtil.INSTANCE.encryptMessage(serializer.toJson(value));
        return RequestBody.create(mediaType, content);
    }
}
