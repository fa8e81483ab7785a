package app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of downloaded APK files: the SHA-256 check and the MD5 hex that update rows carry as
 * apkMD5.
 */
public final class Sha256Utils {
    private Sha256Utils() {
    }

    /** Lower-case hex of the file's SHA-256, or null if the file cannot be read. */
    public static String sha256Hex(File file) {
        return digestHex(file, "SHA-256");
    }

    /** Lower-case hex of the file's MD5 (the apkMD5 of an update row), or null if unreadable. */
    public static String md5Hex(File file) {
        return digestHex(file, "MD5");
    }

    /** True when the file's SHA-256 equals expectedHex, ignoring case and surrounding spaces. */
    public static boolean verifySha256(String expectedHex, File file) {
        if (expectedHex == null || expectedHex.trim().isEmpty()) return false;
        String actual = sha256Hex(file);
        return actual != null && actual.equalsIgnoreCase(expectedHex.trim());
    }

    private static String digestHex(File file, String algorithm) {
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
