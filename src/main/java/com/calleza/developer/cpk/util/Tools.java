package com.calleza.developer.cpk.util;

import org.bouncycastle.util.encoders.Hex;

public final class Tools {
    private Tools() {
    }

    /** The bytes as lowercase hex, two characters per byte. */
    public static String Bytes2Hex(byte[] bytes) {
        // Lowercase, e.g. {0x0A, 0xFF} gives "0aff".
        return Hex.toHexString(bytes);
    }
}
