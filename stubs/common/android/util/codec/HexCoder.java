// Small stand-in for the common.android codec library's HexCoder (not obtainable): the one call the app makes.
package common.android.util.codec;

public final class HexCoder {
    private HexCoder() {
    }

    /** The bytes as lowercase hex, two characters per byte. */
    public static String encodeHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
