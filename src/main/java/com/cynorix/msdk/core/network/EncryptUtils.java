/*
 * Encrypts text in one call, with a fresh random IV each time. The IV is placed in front of the
 * cipher text, so the key and the returned bytes are all that decryption needs.
 */
package com.cynorix.msdk.core.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stateless, with static use only.
 */
public class EncryptUtils {

    /**
     * AES-256-CBC with PKCS#5 padding; the key is the SHA-256 of the given key text. Returns the
     * random 16-byte IV followed by the cipher text, or null when the content or key is missing.
     */
    public static byte[] encrypt(String content, String key) {
        try {
            byte[] iv = new byte[16];
            // A new IV on every call means the same content and key give different output each
            // time.
            new SecureRandom().nextBytes(iv);
            // SHA-256 always yields 32 bytes, so the cipher is AES-256 whatever the length of the
            // key text.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Example: 5 bytes of content pad to one 16-byte block, giving 32 bytes in all; 16
            // bytes of content get a full padding block, giving 48.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
