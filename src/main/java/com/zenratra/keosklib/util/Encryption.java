/*
 * Encrypts and decrypts streams with AES in CTR mode. Writing puts a fresh random 16-byte IV
 * before the ciphertext, and reading takes those 16 bytes back off the front to set up the
 * matching cipher. Both directions build the cipher through getCipher, so data can only be read
 * back with the same transformation and key setup it was written with.
 */
package com.zenratra.keosklib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The at-rest encoding of downloaded issue files: AES in CTR mode, a random IV ahead of the data.
 */
public final class Encryption {

    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    private static final int IV_LENGTH = 16;

    private Encryption() {
    }

    /**
     * The caller owns the returned stream and must close it so the cipher output is flushed; with
     * CTR and no padding, the ciphertext is exactly as long as the plain data.
     */
    public static OutputStream getEncryptedOutputStream(OutputStream outputStream) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        outputStream.write(iv);
        return new CipherOutputStream(outputStream, getCipher(Cipher.ENCRYPT_MODE, iv));
    }

    /**
     * Reads the whole stream and returns its plain bytes in memory, so available() gives their size.
     */
    public static InputStream decryptInputStream(InputStream inputStream) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        // read may return fewer bytes than asked, so the loop keeps reading until all 16 IV bytes
        // are in; a stream that ends first is rejected with an IOException.
        while (read < IV_LENGTH) {
            int count = inputStream.read(iv, read, IV_LENGTH - read);
            if (count < 0) {
                throw new IOException("encrypted stream too short");
            }
            read += count;
        }
        InputStream cipherStream = new CipherInputStream(inputStream, getCipher(Cipher.DECRYPT_MODE, iv));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = cipherStream.read(buffer)) != -1) {
            plain.write(buffer, 0, count);
        }
        cipherStream.close();
        return new ByteArrayInputStream(plain.toByteArray());
    }

    private static Cipher getCipher(int mode, byte[] iv) throws IOException {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest("com.zenratra.keosklib".getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
