/*
 * Layers text handling over the cipher in AbstractAes256. encrypt turns UTF-8 input into bytes,
 * runs _encrypt and Base64-encodes the result, and decrypt reverses those steps. Base64.DEFAULT
 * wraps long output with line breaks, and the password is always converted to bytes as UTF-8.
 */
package com.taldemex.op.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Aes256 extends AbstractAes256 {
    public static String encrypt(String input, String passStr) throws Exception {
        return Base64.encodeToString(
                _encrypt(input.getBytes(StandardCharsets.UTF_8),
                        passStr.getBytes(StandardCharsets.UTF_8))
                , Base64.DEFAULT);
    }
    /**
     * Returns the Base64 text as bytes instead of a String.
     */
    public static byte[] encrypt(byte[] input,byte[] passStr) throws Exception{
        return Base64.encode(_encrypt(input,passStr),Base64.DEFAULT);
    }
    public static String decrypt(String input, String passStr) throws Exception {
        return new String(
                _decrypt(
                        Base64.decode(input, Base64.DEFAULT),
                        passStr.getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8);
    }
    /**
     * Unlike the String form, this returns the raw plaintext bytes, leaving any character decoding
     * to the caller.
     */
    public static byte[] decrypt(byte[] input,byte[] passStr) throws Exception{
        return _decrypt(Base64.decode(input,Base64.DEFAULT),passStr);
    }
}
