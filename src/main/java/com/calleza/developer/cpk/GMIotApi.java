package com.calleza.developer.cpk;

import com.calleza.developer.cpk.error.ErrorException;
import com.calleza.developer.cpk.error.ErrorFactory;
import com.calleza.developer.cpk.util.Tools;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Combined public key (CPK) over SM2 (curve sm2p256v1).
 * <p>
 * The public matrix holds {@link #MATRIX_SIZE} points R_i = r_i*G (compressed, 33 bytes each, one after
 * another); the server keeps the scalars r_i. An account (phone number) maps through SM3 of its UTF-8
 * bytes to weights w_i = h[i] + 1: its private key is d = sum(w_i * r_i) mod n and its public key
 * sum(w_i * R_i), so anyone holding the public matrix derives an account's public key offline.
 * Keys and ciphertexts travel as lowercase hex; SM2 ciphertexts are C1C3C2 with SM3.
 */
public class GMIotApi {
    /**
     * One weight per byte of the 32-byte SM3 digest.
     */
    static final int MATRIX_SIZE = 32;
    /**
     * A compressed point is a prefix byte plus the 32-byte x coordinate.
     */
    static final int POINT_SIZE = 33;
    /** The app reads the matrix asset into a buffer whose first 256 bytes are left empty. */
    static final int MATRIX_OFFSET = 256;

    /**
     * Built once when the class loads; CpkManager uses the same domain for its device keys.
     */
    static final ECDomainParameters DOMAIN;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private static final GMIotApi instance = new GMIotApi();
    private static final SecureRandom random = new SecureRandom();

    public static GMIotApi getInstance() {
        return instance;
    }

    /**
     * Wraps a file key for an account: SM2 encryption of the key to the account's public key, derived from
     * the public matrix (the buffer from RedFileReader.readAsset, matrix after its first 256 bytes).
     */
    public String encryptKeyForAccount(byte[] pubMatrix, String account, byte[] key) throws ErrorException {
        // Example: 256 + 32*33 = 1312 bytes gives 32. Integer division drops up to 32 trailing
        // bytes, so 1344 also passes.
        int count = (pubMatrix.length - MATRIX_OFFSET) / POINT_SIZE;
        if (count != MATRIX_SIZE) throw ErrorFactory.getInstance().createError("CPK006");
        // Starts at infinity, the identity for point addition, so the first term is added
        // unchanged.
        ECPoint publicKey = DOMAIN.getCurve().getInfinity();
        BigInteger[] weights = weights(account);
        try {
            for (int i = 0; i < MATRIX_SIZE; i++) {
                byte[] encoded = new byte[POINT_SIZE];
                System.arraycopy(pubMatrix, MATRIX_OFFSET + i * POINT_SIZE, encoded, 0, POINT_SIZE);
                // decodePoint rejects encodings that are malformed or not on the curve with
                // IllegalArgumentException, reported as CPK006.
                publicKey = publicKey.add(DOMAIN.getCurve().decodePoint(encoded).multiply(weights[i]));
            }
        } catch (IllegalArgumentException e) {
            throw new ErrorException(e, "CPK006");
        }
        // Converted to affine coordinates before it becomes the encryption key.
        return Tools.Bytes2Hex(encrypt(publicKey.normalize(), key));
    }

    /** The account's weights over the matrix: SM3 of its UTF-8 bytes, each byte plus one. */
    static BigInteger[] weights(String account) {
        byte[] data = account.getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        BigInteger[] weights = new BigInteger[MATRIX_SIZE];
        for (int i = 0; i < MATRIX_SIZE; i++) {
            // The mask makes the byte unsigned and the +1 keeps every weight in 1..256, so no
            // matrix point drops out: 0x00 gives 1 and 0xFF gives 256.
            weights[i] = BigInteger.valueOf((hash[i] & 0xFF) + 1);
        }
        return weights;
    }

    static byte[] encrypt(ECPoint publicKey, byte[] data) throws ErrorException {
        try {
            // BouncyCastle's default order is C1C2C3; encryption and decryption here both use
            // C1C3C2.
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey, DOMAIN), random));
            // Output is a 65-byte uncompressed C1, a 32-byte C3, then C2 the same length as the
            // input: a 32-byte key gives 129 bytes, or 258 hex characters.
            return engine.processBlock(data, 0, data.length);
        } catch (Exception e) {
            // Any engine failure is reported as CPK005.
            throw new ErrorException(e, "CPK005");
        }
    }

    static byte[] decrypt(BigInteger privateKey, String hexText) throws ErrorException {
        try {
            // Odd-length or non-hex text fails here, and a wrong key fails the C3 check; both are
            // reported as CPK005.
            byte[] data = Hex.decode(hexText);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(privateKey, DOMAIN));
            return engine.processBlock(data, 0, data.length);
        } catch (Exception e) {
            throw new ErrorException(e, "CPK005");
        }
    }
}
