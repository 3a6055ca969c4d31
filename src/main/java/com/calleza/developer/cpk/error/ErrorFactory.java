package com.calleza.developer.cpk.error;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ErrorFactory {
    private static final ErrorFactory instance = new ErrorFactory();

    private ErrorFactory() {
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("error.properties")) {
            // The field initializer below runs before this body, so properties is already set
            // here; a missing resource reaches load as null.
            properties.load(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final Properties properties = new Properties();

    public static ErrorFactory getInstance() {
        return instance;
    }

    private String lookupMessage(String code) {
        // Codes absent from the file map to a fixed fallback message.
        return properties.getProperty(code, "未知错误");
    }

    public ErrorException createError(String code) {
        String message = lookupMessage(code);
        return new ErrorException(message, code);
    }
}
