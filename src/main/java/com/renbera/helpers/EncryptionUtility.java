/*
 * One shared instance encrypts strings with a fixed key. Each call makes its own Cipher and draws
 * a fresh IV from the shared SecureRandom, so equal inputs give different outputs.
 */
package com.renbera.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts payloads for the push server with the key both share: AES/CBC/PKCS5Padding, a random
 * 16-byte IV before the cipher text, all in Base64.
 */
public class EncryptionUtility {

    private static final byte[] KEY = "renbera-push-key".getBytes(StandardCharsets.UTF_8);
    private static final EncryptionUtility instance = new EncryptionUtility();
    private final SecureRandom random = new SecureRandom();

    public static EncryptionUtility getInstance() {
        return instance;
    }

    public String encryptData(String data) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
            // A null data throws NullPointerException here, which the catch below does not cover.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // Example: 5 UTF-8 bytes pad to 16 bytes of cipher text, so out is 32 bytes and Base64
            // gives 44 characters; NO_WRAP adds no newline, so the result is one unbroken line.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
