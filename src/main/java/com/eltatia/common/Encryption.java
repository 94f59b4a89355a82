/*
 * Turns text into a Base64 string and back. Decrypt reverses encrypt only with the same key
 * string, since both derive their AES key through secretKey, and no state is kept between calls.
 */
package com.eltatia.common;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with the key taken from the SHA-256 of the given key string. The cipher text is
 * Base64 of a random 16-byte IV followed by the encrypted UTF-8 bytes, so encrypting the same
 * text twice gives different strings. Failures are logged and return null.
 */
public class Encryption {

    private final String TAG = this.getClass().getSimpleName();
    private static final String kTransformation = "AES/CBC/PKCS5Padding";
    /**
     * AES works on 16-byte blocks, and CBC needs an IV of exactly one block.
     */
    private static final int kIVLength = 16;

    public Encryption() {
    }

    public String encrypt(String key, String plainText) {
        try {
            byte[] iv = new byte[kIVLength];
            // The IV is not secret; it travels in front of the cipher text so decrypt can read it
            // back.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(kTransformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // copyOf puts the IV first and zero-fills room for the cipher text, which arraycopy
            // then writes after it; a 5-byte text pads to 16 encrypted bytes, 32 bytes in all, 44
            // Base64 characters.
            byte[] ivAndEncrypted = Arrays.copyOf(iv, kIVLength + encrypted.length);
            System.arraycopy(encrypted, 0, ivAndEncrypted, kIVLength, encrypted.length);
            return Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.d(TAG, "encrypt failed: " + e.toString());
            return null;
        }
    }

    public String decrypt(String key, String cipherText) {
        try {
            // Bad Base64, or fewer than 16 decoded bytes for the IV, raises
            // IllegalArgumentException, hence the second catch.
            byte[] ivAndEncrypted = Base64.decode(cipherText, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(kTransformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(ivAndEncrypted, 0, kIVLength));
            byte[] decrypted = cipher.doFinal(ivAndEncrypted, kIVLength, ivAndEncrypted.length - kIVLength);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(TAG, "decrypt failed: " + e.toString());
            return null;
        }
    }

    private SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are used, giving an AES-128 key.
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
