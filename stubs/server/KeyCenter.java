// Small stand-in for the app server's key centre: keeps the CPK private matrix and issues keyCards.
package server;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The server half of the app's combined public key scheme (SDK com.calleza.developer.cpk.GMIotApi):
 * the private matrix is 32 SM2 scalars r_i (9007.skm: 32 big-endian bytes each); the app's asset
 * 9007.pkm holds the points r_i*G (compressed, 33 bytes each). An account's private key is
 * d = sum((SM3(account)[i] + 1) * r_i) mod n. A keyCard is d (32 bytes) SM2-encrypted (C1C3C2, SM3) to
 * the device public key the app sends as blob (hex of a point), as lowercase hex.
 */
public final class KeyCenter {
    private static final int MATRIX_SIZE = 32;
    private static final ECDomainParameters DOMAIN;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BigInteger[] matrix;

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private KeyCenter() {
    }

    /** The account's private key, protected for the device key given as blob. */
    public static String issueKeyCard(String account, String blob) throws Exception {
        if (account == null || account.isEmpty() || blob == null || blob.isEmpty()) {
            throw new IllegalArgumentException("account and blob are required");
        }
        ECPublicKeyParameters device = new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(Hex.decode(blob)), DOMAIN);
        byte[] key = BigIntegers.asUnsignedByteArray(32, accountKey(account));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(device, RANDOM));
        return Hex.toHexString(engine.processBlock(key, 0, key.length));
    }

    private static BigInteger accountKey(String account) throws IOException {
        BigInteger[] r = matrix();
        byte[] data = account.getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        BigInteger d = BigInteger.ZERO;
        for (int i = 0; i < MATRIX_SIZE; i++) {
            d = d.add(BigInteger.valueOf((hash[i] & 0xFF) + 1).multiply(r[i]));
        }
        return d.mod(DOMAIN.getN());
    }

    /** The private matrix: the resource 9007.skm beside this class, else the file stubs/server/9007.skm. */
    private static synchronized BigInteger[] matrix() throws IOException {
        if (matrix != null) return matrix;
        InputStream in = KeyCenter.class.getResourceAsStream("9007.skm");
        if (in == null) in = new FileInputStream(new File("stubs/server/9007.skm"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream src = in) {
            byte[] buf = new byte[1024];
            for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        byte[] data = out.toByteArray();
        if (data.length != MATRIX_SIZE * 32) throw new IOException("9007.skm must hold " + MATRIX_SIZE + " scalars");
        BigInteger[] r = new BigInteger[MATRIX_SIZE];
        for (int i = 0; i < MATRIX_SIZE; i++) {
            byte[] scalar = new byte[32];
            System.arraycopy(data, i * 32, scalar, 0, 32);
            r[i] = new BigInteger(1, scalar);
        }
        matrix = r;
        return r;
    }

    /** Makes a new matrix pair once: {@code KeyCenter <9007.skm path> <9007.pkm path>}. */
    public static void main(String[] args) throws IOException {
        try (FileOutputStream skm = new FileOutputStream(args[0]); FileOutputStream pkm = new FileOutputStream(args[1])) {
            for (int i = 0; i < MATRIX_SIZE; i++) {
                BigInteger r = BigIntegers.createRandomInRange(BigInteger.ONE, DOMAIN.getN().subtract(BigInteger.ONE), RANDOM);
                skm.write(BigIntegers.asUnsignedByteArray(32, r));
                pkm.write(DOMAIN.getG().multiply(r).normalize().getEncoded(true));
            }
        }
    }
}
