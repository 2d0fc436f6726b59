package com.ibm.lwi.security.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.omg.CORBA.UserException;

/**
 * Decodes the passwords kept encoded in the configuration.
 * <p>
 * The encoded form is <code>{xor}</code> followed by the Base64 of the
 * password's UTF-8 bytes, each XORed with <code>'_'</code>.
 */
public class PasswordUtil {

    private static final String XOR_PREFIX = "{xor}";
    /**
     * Each decoded byte is XORed with 0x5F, so 'a' (0x61) is stored as 0x3E.
     */
    private static final int XOR_MASK = '_';

    /**
     * Thrown when a value is not an encoded password.
     */
    public static class InvalidPasswordEncodingException extends UserException {
        private static final long serialVersionUID = 1L;

        public InvalidPasswordEncodingException(String reason) {
            super(reason);
        }
    }

    /**
     * @param encoded - the encoded password
     * @return the password
     * @throws InvalidPasswordEncodingException if the value is not in the encoded form
     */
    public static String decode(String encoded) throws InvalidPasswordEncodingException {
        // Null and values without the exact, case-sensitive prefix are both rejected.
        if (encoded == null || !encoded.startsWith(XOR_PREFIX)) {
            throw new InvalidPasswordEncodingException("The password is not {xor} encoded.");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encoded.substring(XOR_PREFIX.length()));
        } catch (IllegalArgumentException iae) {
            throw new InvalidPasswordEncodingException("The {xor} encoded password is not Base64: " + iae.getMessage());
        }
        for (int i = 0; i < bytes.length; i++) {
            // The mask is undone on the raw bytes, after Base64 and before UTF-8. Encoding is the
            // same steps in reverse order.
            bytes[i] ^= XOR_MASK;
        }
        // Bytes that are not valid UTF-8 become replacement characters rather than an error.
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
