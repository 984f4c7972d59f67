/*
 * encryptAES hashes the key text into the AES key, draws a fresh IV, encrypts with CBC and PKCS5
 * padding, puts the IV in front of the cipher bytes and Base64-encodes the lot. decryptAES
 * reverses this: it Base64-decodes, takes the first 16 bytes as the IV and decrypts the rest with
 * a key derived the same way. Both sides must use the same hash type and key text.
 */
package com.galvivo.base;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes as lower-case hex, and AES/CBC whose key is the hash (by the given type) of the key
 * text: MD5 gives AES-128, SHA256 AES-256. The random IV leads the cipher bytes; text is Base64.
 */
public class Crypto {
    public enum CryptoHashType {
        MD5("MD5"),
        SHA256("SHA-256");

        /**
         * JCA algorithm name passed to MessageDigest.getInstance.
         */
        private final String algorithm;
        CryptoHashType(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * The AES block size, which is the IV length CBC needs.
     */
    private static final int IV_SIZE = 16;

    private static byte[] digest(CryptoHashType type, byte[] data) throws Exception {
        return MessageDigest.getInstance(type.algorithm).digest(data);
    }

    public static String createHash(CryptoHashType type, byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(type, data)) {
            // Two hex digits per digest byte: MD5 gives 32 characters, SHA-256 gives 64.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Cipher cipher(int mode, CryptoHashType type, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(digest(type, key.getBytes("UTF-8")), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] encryptAES(CryptoHashType type, String key, byte[] data, int base64Flags) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        // A new random IV each call, so the same text and key encrypt to different output every
        // time.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, type, key, iv).doFinal(data);
        // Padding rounds the cipher bytes up to a multiple of 16: a 5-byte text becomes 16 bytes,
        // plus the IV gives 32 before Base64.
        byte[] out = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
        return Base64.encode(out, base64Flags);
    }

    public static String encryptAES(CryptoHashType type, String key, String plain) throws Exception {
        // NO_WRAP keeps line breaks out of the Base64 text.
        return new String(encryptAES(type, key, plain.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
    }

    public static String decryptAES(CryptoHashType type, String key, String cipherText) throws Exception {
        // Input under 16 decoded bytes makes the arraycopy below throw.
        byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
        byte[] iv = new byte[IV_SIZE];
        System.arraycopy(data, 0, iv, 0, IV_SIZE);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, type, key, iv).doFinal(data, IV_SIZE, data.length - IV_SIZE);
        return new String(plain, "UTF-8");
    }
}
