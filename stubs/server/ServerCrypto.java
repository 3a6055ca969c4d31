// Small stand-in for the app's API server: its copy of the app's message encryption (util/CryptoUtil).
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** 3DES (DESede/ECB/PKCS5Padding) with the app's key; the text travels as Base64. */
public final class ServerCrypto {
    private static final byte[] KEY = "PLACEHOLDER_3DES_KEY_24B".getBytes(StandardCharsets.UTF_8);

    private ServerCrypto() {
    }

    private static byte[] run(int mode, byte[] content) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
        return cipher.doFinal(content);
    }

    /** Base64 text (line breaks allowed, as Android's Base64.DEFAULT writes them) to the plain text. */
    public static String decrypt(String message) throws Exception {
        byte[] decoded = Base64.getMimeDecoder().decode(message.trim());
        return new String(run(Cipher.DECRYPT_MODE, decoded), StandardCharsets.UTF_8);
    }

    /** Plain text to Base64 of its 3DES encryption. */
    public static String encrypt(String message) throws Exception {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, message.getBytes(StandardCharsets.UTF_8)));
    }
}
