/*
 * Encrypts and decrypts through AbstractAes256, converting strings to bytes as UTF-8 and carrying
 * the ciphertext as Base64 text with the NO_WRAP flag. The String methods return text and the byte
 * methods return bytes, so callers pick the overload that matches what they store. Decryption
 * expects Base64 text produced here with the same password.
 */
package com.taldemex.op.security.Legacy;

import com.taldemex.op.security.AbstractAes256;

import java.nio.charset.StandardCharsets;

// Base64 here is the codec in this package, not android.util.Base64
public class Aes256 extends AbstractAes256 {

    public static String encrypt(String input, String passStr) throws Exception {
        return Base64.encodeToString(
                _encrypt(input.getBytes(StandardCharsets.UTF_8),
                        passStr.getBytes(StandardCharsets.UTF_8))
                , Base64.NO_WRAP);
    }
    /**
     * Returns the Base64 encoding as bytes rather than as a String.
     */
    public static byte[] encrypt(byte[] input, byte[] passStr) throws Exception{
        return Base64.encode(_encrypt(input,passStr),Base64.NO_WRAP);
    }
    public static String decrypt(String input, String passStr) throws Exception {
        return new String(
                _decrypt(
                        Base64.decode(input, Base64.NO_WRAP),
                        passStr.getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8);
    }
    /**
     * Returns raw plaintext bytes, not Base64, and does no character decoding.
     */
    public static byte[] decrypt(byte[] input, byte[] passStr) throws Exception{
        return _decrypt(Base64.decode(input,Base64.NO_WRAP),passStr);
    }
}
