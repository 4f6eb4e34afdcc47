package com.taldemex.op.security.Legacy;

import java.nio.charset.StandardCharsets;

/**
 * Base64 on java.util.Base64 with android.util.Base64's flag values: NO_WRAP gives one padded
 * line, without it lines of 76 characters each end with "\n"; URL_SAFE uses the "-_" alphabet.
 * Decoding skips line breaks and does not need the padding.
 */
public class Base64 {
    /**
     * Same values as android.util.Base64, so callers pass the flags unchanged.
     */
    public static final int NO_WRAP = 2;
    public static final int URL_SAFE = 8;

    public static byte[] encode(byte[] input, int flags) {
        return encodeToString(input, flags).getBytes(StandardCharsets.US_ASCII);
    }

    public static String encodeToString(byte[] input, int flags) {
        // The java.util encoders always add "=" padding.
        String s = ((flags & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder()).encodeToString(input);
        if ((flags & NO_WRAP) != 0)
            return s;
        StringBuilder wrapped = new StringBuilder();
        // 100 characters become 76 + "\n" + 24 + "\n". Empty input gives "".
        for (int i = 0; i < s.length(); i += 76)
            wrapped.append(s, i, Math.min(i + 76, s.length())).append('\n');
        return wrapped.toString();
    }

    public static byte[] decode(String str, int flags) {
        // Removing all whitespace lets wrapped text decode. The java.util decoders do not require
        // padding.
        str = str.replaceAll("\\s", "");
        return ((flags & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(str);
    }

    public static byte[] decode(byte[] input, int flags) {
        return decode(new String(input, StandardCharsets.US_ASCII), flags);
    }
}
