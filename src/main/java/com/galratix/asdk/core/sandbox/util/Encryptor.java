/*
 * Derives an AES key from an id stored through SaveLoginInfo and uses it to encrypt and decrypt
 * strings, which are carried as Base64 without padding. Both string helpers regenerate the key on
 * every call, so text only decrypts while the stored id stays the same. Below API level N the key
 * comes from a SHA1PRNG seeded with the id; from N on, the id's bytes are used directly.
 */
package com.galratix.asdk.core.sandbox.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.sandbox.entity.SaveLoginInfo;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class Encryptor {
    private static final String TAG = Encryptor.class.getPackage().getName();

    private Encryptor() {
    }

    private static final int KEY_LENGTH_BITS = 128;
    private static final int KEY_LENGTH_BYTES = KEY_LENGTH_BITS / 8;
    private static final String ALGO_AES = "AES";

    public static Key generateKey(final Context context) {

        try {
            SaveLoginInfo saveLoginInfo = new SaveLoginInfo(context);
            String dmmId = saveLoginInfo.getId();

            // With no stored id, a random UUID is saved so that later calls derive the same key
            // from it.
            if (DmmCommonUtil.isEmpty(dmmId)) {
                dmmId = UUID.randomUUID().toString();
                saveLoginInfo.setId(dmmId);
            }

            // Turns the id into key bytes with the platform default charset.
            byte[] keyStart = saveLoginInfo.getId().getBytes();
            // Android 7.0 dropped the "Crypto" provider, and a seeded SHA1PRNG is no longer repeatable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return getKey(keyStart);
            }

            KeyGenerator kgen = KeyGenerator.getInstance(ALGO_AES);
            SecureRandom securityRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            securityRandom.setSeed(keyStart);

            kgen.init(KEY_LENGTH_BITS, securityRandom);

            return kgen.generateKey();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fits the input to exactly 16 bytes for AES-128: longer input is cut and shorter input is
     * padded with zero bytes. A 36-character UUID string, for example, keeps only the bytes of its
     * first 16 characters.
     */
    public static Key getKey(byte[] keyBytes) {
        byte[] byteTargets = new byte[KEY_LENGTH_BYTES];
        for (int i = 0; i < KEY_LENGTH_BYTES; i++) {
            if (i < keyBytes.length) {
                byteTargets[i] = keyBytes[i];
            } else {
                byteTargets[i] = 0x00;
            }
        }
        return new SecretKeySpec(byteTargets, ALGO_AES);
    }

    public static byte[] encrypt(byte[] src, Key skey) throws GeneralSecurityException {
        // The bare "AES" transformation leaves mode and padding to the provider default, so
        // encrypt and decrypt must both use this same name.
        Cipher cipher = Cipher.getInstance(ALGO_AES);
        cipher.init(Cipher.ENCRYPT_MODE, skey);
        return cipher.doFinal(src);
    }

    /**
     * Returns null instead of throwing; a BadPaddingException is logged as a key mismatch before
     * falling through to null.
     */
    public static byte[] decrypt(byte[] src, Key skey) {
        try {
            Cipher cipher = Cipher.getInstance(ALGO_AES);
            cipher.init(Cipher.DECRYPT_MODE, skey);
            return cipher.doFinal(src);
        } catch (BadPaddingException e) {
            Log.d(TAG, "鍵の不一致");
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getEncryptString(final Context context, final String preStr) {
        if (DmmCommonUtil.isEmpty(preStr)) {
            return null;
        }
        Key key = Encryptor.generateKey(context);
        String encryptedString = null;
        try {
            encryptedString = Base64.encodeToString(Encryptor.encrypt(preStr.getBytes(), key), Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    public static String getDecryptedString(final Context context, final String encryptedStr) {
        if (DmmCommonUtil.isEmpty(encryptedStr)) {
            return null;
        }
        Key key = Encryptor.generateKey(context);
        String decryptedStr = null;
        try {
            // Decoding must use NO_PADDING to match getEncryptString. When decrypt returns null,
            // building the String throws, and the catch leaves the result null.
            byte[] decodedValue = Base64.decode(encryptedStr, Base64.NO_PADDING);
            byte[] decryptedValueBytes = Encryptor.decrypt(decodedValue, key);
            decryptedStr = new String(decryptedValueBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedStr;
    }
}
