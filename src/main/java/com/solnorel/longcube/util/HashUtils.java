/*
 * Turns strings and files into lowercase hex digests through MessageDigest, with two hex digits
 * per byte.
 */
package com.solnorel.longcube.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {
    private static final String TAG = "HashUtils";

    /**
     * Hashes the string's bytes in the platform default charset, so non-ASCII text can hash
     * differently where that charset differs. Returns null only if SHA-256 is unavailable.
     */
    public static String getSHA256(String data) {
        String hashValue = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes());
            byte[] hash = digest.digest();
            hashValue = hashToString(hash);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return hashValue;
    }

    /**
     * Returns an empty string when hashType is not a known algorithm, or when the file cannot be
     * read to its end.
     */
    public static String getDigestForFile(String filename, String hashType) {
        InputStream fis = null;
        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance(hashType);
            fis = new FileInputStream(filename);

            // 8 KB per read; the loop ends at -1 from end of file.
            byte array[] = new byte[8192];
            int n;
            while ((n = fis.read(array)) > 0) {
                hash.update(array, 0, n);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            // Not the file's digest: a missing file would give that of empty data.
            hash = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        byte[] digest;
        if (hash != null) {
            digest = hash.digest();
        } else {
            digest = new byte[0];
        }
        return hashToString(digest);
    }

    /**
     * Each byte becomes exactly two digits: 0x05 gives 0x105, "105", then "05". A 16-byte MD5 thus
     * gives 32 characters.
     */
    private static String hashToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte a : bytes) {
            sb.append(Integer.toString((a & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

}
