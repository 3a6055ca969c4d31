package com.calleza.developer.cpk;

import android.content.Context;

import com.calleza.developer.cpk.error.ErrorException;
import com.calleza.developer.cpk.error.ErrorFactory;
import com.calleza.developer.cpk.util.Tools;

import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The device side of the combined public key scheme (see {@link GMIotApi}).
 * <p>
 * Each user gets a device key pair on this device; its public part (compressed point, hex) is the
 * "blob" sent at login and registration. The server answers with a keyCard: the account's private key
 * (32 bytes) SM2-encrypted to that device key, as hex. Importing the keyCard stores the account's
 * private key on the device, from where initAccount loads it to unwrap file keys.
 * Keys are kept as hex text in the app's private files (files/cpk/).
 */
public class CpkManager {
    /**
     * One shared instance holds the bound user and loaded key, which is why every public method is
     * synchronized.
     */
    private static final CpkManager instance = new CpkManager();

    /**
     * Stays null until initUser runs; read and write resolve key file names under it.
     */
    private File keyDir;
    private String user;
    private BigInteger accountKey;

    public static CpkManager getInstance() {
        return instance;
    }

    /** Binds the user whose keys the next calls use. */
    public synchronized void initUser(Context context, String user) throws ErrorException {
        if (context == null || user == null || user.isEmpty()) throw error("CPK001");
        // Uses the application context's files directory, so the location is the same whichever
        // screen calls.
        keyDir = new File(context.getApplicationContext().getFilesDir(), "cpk");
        this.user = user;
    }

    /** Makes the user's device key pair unless this device already has one. */
    public synchronized void prepareUser(Context context, String user) throws ErrorException {
        initUser(context, user);
        // An existing device key is never replaced: a keyCard already issued was encrypted to it,
        // and a new key could not open it.
        if (read(user + ".dev") != null) return;
        // Draws the private scalar from 1 to n-1 inclusive, the valid range for an SM2 private
        // key.
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE,
                GMIotApi.DOMAIN.getN().subtract(BigInteger.ONE), new SecureRandom());
        write(user + ".dev", d);
    }

    /** The user's device public key as hex: the text the server protects the keyCard with. */
    public synchronized String getProtectKey(String user) throws ErrorException {
        // Reads under keyDir, so initUser or prepareUser must have run first.
        BigInteger d = read(user + ".dev");
        if (d == null) throw error("CPK002");
        // The compressed point is 33 bytes, so the blob is always 66 hex characters.
        return Tools.Bytes2Hex(GMIotApi.DOMAIN.getG().multiply(d).normalize().getEncoded(true));
    }

    /** Opens the keyCard with the bound user's device key and stores the account private key it holds. */
    public synchronized void importKeyPair(String keyCard) throws ErrorException {
        if (user == null) throw error("CPK001");
        BigInteger deviceKey = read(user + ".dev");
        if (deviceKey == null) throw error("CPK002");
        // A keyCard that is not hex or fails to decrypt comes back as CPK005.
        byte[] key = GMIotApi.decrypt(deviceKey, keyCard);
        // Anything other than exactly 32 bytes is rejected before it is stored.
        if (key.length != 32) throw error("CPK004");
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more still gives a
        // positive key.
        write(user + ".acc", new BigInteger(1, key));
    }

    /** Loads the account's private key imported on this device. */
    public synchronized void initAccount(Context context, String account) throws ErrorException {
        initUser(context, account);
        // Null means this device never imported a keyCard for the account.
        accountKey = read(account + ".acc");
        if (accountKey == null) throw error("CPK003");
    }

    /** Unwraps a file key wrapped for the loaded account. */
    public synchronized byte[] decryptKey(String wrapped) throws ErrorException {
        // initAccount must have loaded a key first; otherwise this fails with CPK003.
        if (accountKey == null) throw error("CPK003");
        return GMIotApi.decrypt(accountKey, wrapped);
    }

    /**
     * Returns null when the file is missing; unreadable or non-hex content fails with CPK004.
     */
    private BigInteger read(String name) throws ErrorException {
        File file = new File(keyDir, name);
        if (!file.isFile()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // trim lets a trailing newline or spaces around the hex pass.
            return new BigInteger(new String(out.toByteArray(), StandardCharsets.US_ASCII).trim(), 16);
        } catch (IOException | NumberFormatException e) {
            throw new ErrorException(e, "CPK004");
        }
    }

    private void write(String name, BigInteger key) throws ErrorException {
        try {
            // mkdirs runs only when the directory is missing, and a failure is reported as CPK004.
            if (!keyDir.isDirectory() && !keyDir.mkdirs()) throw new IOException("cannot create " + keyDir);
            try (FileOutputStream out = new FileOutputStream(new File(keyDir, name))) {
                // Left-padded to 32 bytes, so a key with zero leading bytes is still written as 64
                // hex characters; an existing file is overwritten.
                out.write(Tools.Bytes2Hex(BigIntegers.asUnsignedByteArray(32, key)).getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            throw new ErrorException(e, "CPK004");
        }
    }

    private static ErrorException error(String code) {
        return ErrorFactory.getInstance().createError(code);
    }
}
