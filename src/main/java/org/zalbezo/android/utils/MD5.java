/*
 * Hashes a string with MD5 over its bytes in the platform default charset and returns the 16-byte
 * digest as 32 lowercase hex characters.
 */
package org.zalbezo.android.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    public static String crypt(String password) {

        StringBuffer result = new StringBuffer();

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.update(password.getBytes());

            byte[] digest = messageDigest.digest();

            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, shown as "ff".
                // Values below 16 get a leading zero so every byte uses two digits, for example
                // 0x0A gives "0a".
                if ((digest[i] & 0xFF) < 16) {
                    result.append("0").append(Integer.toHexString((digest[i] & 0xFF)));
                } else {
                    result.append(Integer.toHexString((digest[i] & 0xFF)));
                }
            }
        } catch (NoSuchAlgorithmException e) {

        }

        return result.toString();
    }
}
