package com.taldemex.op.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's protocol encoding, shared with its servers: "AuthTake" (8 bytes), an 8-byte random
 * salt, then AES-256-CBC with PKCS5 padding. Key and IV come from pass and salt as in OpenSSL's
 * EVP_BytesToKey (MD5, one round). A wrong pass fails on the padding check and throws.
 */
public abstract class AbstractAes256 {
    private static final byte[] HEADER = "AuthTake".getBytes(StandardCharsets.US_ASCII);

    protected static byte[] _encrypt(byte[] input, byte[] pass) throws Exception {
        byte[] salt = new byte[8];
        // A fresh salt on every call, so the same input and pass encrypt differently each time.
        new SecureRandom().nextBytes(salt);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, pass, salt).doFinal(input);
        // 16 header and salt bytes, then the padded ciphertext: a 5-byte input gives 16 cipher
        // bytes, 32 in all.
        byte[] output = new byte[16 + cipherText.length];
        System.arraycopy(HEADER, 0, output, 0, 8);
        System.arraycopy(salt, 0, output, 8, 8);
        System.arraycopy(cipherText, 0, output, 16, cipherText.length);
        return output;
    }

    protected static byte[] _decrypt(byte[] input, byte[] pass) throws Exception {
        // Checked first, so short or foreign data fails with IllegalArgumentException rather than
        // a cipher error.
        if (input.length < 16 || !Arrays.equals(Arrays.copyOf(input, 8), HEADER))
            throw new IllegalArgumentException("Not AuthTake data");
        byte[] salt = Arrays.copyOfRange(input, 8, 16);
        // Only the bytes after the 16-byte header and salt are decrypted.
        return cipher(Cipher.DECRYPT_MODE, pass, salt).doFinal(input, 16, input.length - 16);
    }

    // EVP_BytesToKey: D1 = MD5(pass + salt), Dn = MD5(Dn-1 + pass + salt); 32 key bytes, 16 IV bytes
    private static Cipher cipher(int mode, byte[] pass, byte[] salt) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] keyIv = new byte[48];
        byte[] d = new byte[0];
        // Three MD5 rounds give 48 bytes: two for the 32-byte key, one for the IV. d is empty in
        // the first round.
        for (int n = 0; n < 48; n += 16) {
            md5.update(d);
            md5.update(pass);
            md5.update(salt);
            d = md5.digest();
            System.arraycopy(d, 0, keyIv, n, 16);
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
        return c;
    }
}
