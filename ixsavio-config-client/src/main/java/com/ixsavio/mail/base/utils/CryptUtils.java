/*
 * Encrypts with AES in CBC mode with PKCS5 padding under a single key built once at class load.
 * Each call draws a fresh 16-byte IV from a shared SecureRandom. encrypt prepends that IV to the
 * cipher text and Base64-encodes the pair, and decrypt splits it off again, so only output of
 * encrypt reads back. urlSafeEncoding only rewrites Base64 characters and does no cryptography.
 */
package com.ixsavio.mail.base.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts such as credentials and tracking parameters; the result is Base64
 * of a random IV followed by the cipher text.
 */
public final class CryptUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecretKeySpec KEY = createKey("com.ixsavio.mail.base.utils.CryptUtils");
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptUtils() {
    }

    /**
     * The key is the first 16 bytes of the SHA-256 digest of the seed text, which makes it an
     * AES-128 key.
     */
    private static SecretKeySpec createKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            // Reached only if the runtime lacks SHA-256 or AES, and then class loading fails.
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every call makes two encryptions of the same text differ.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The layout is IV then cipher text: "hello" is 5 bytes, padded to 16, so the result
            // is 32 bytes and 44 Base64 characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
            return java.util.Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }

    /**
     * Throws IllegalArgumentException for text that encrypt did not produce.
     */
    public static String decrypt(String encryptedText) {
        try {
            byte[] data = java.util.Base64.getDecoder().decode(encryptedText);
            // Even empty text encrypts to one full padding block, so 16 bytes or fewer cannot have
            // come from encrypt.
            if (data.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Not an encrypted text");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Cipher and padding failures also become IllegalArgumentException, so callers handle
            // a single exception type.
            throw new IllegalArgumentException("Unable to decrypt", e);
        }
    }

    /**
     * Turns Base64 into its URL-safe form ('-' and '_', no padding), so it can stand unescaped in
     * a query string.
     */
    public static String urlSafeEncoding(String base64Text) {
        // For example "ab+/c==" becomes "ab-_c"; decrypt reads standard Base64 only, not this
        // form.
        return base64Text.replace('+', '-').replace('/', '_').replace("=", "");
    }
}
