// Small stand-in for the lib.crypto digest library's MD5Coder (not obtainable): the one call the app makes.
package lib.crypto.digest.coder;

public final class MD5Coder {
    private MD5Coder() {
    }

    /** MD5 of the text's UTF-8 bytes as 32 lowercase hex characters, the same as the encoder's MD5Coder. */
    public static String getMD5Code(String text) {
        return core.base.util.crypto.MD5Coder.getMD5Code(text);
    }
}
