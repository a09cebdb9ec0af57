/*
 * AES in CBC mode with a fixed key and IV encrypts strings into raw bytes and decrypts hex text
 * back into raw bytes, with static helpers for hex conversion. The cipher is created without
 * padding, so encrypt first pads the text with spaces to a multiple of 16 bytes. decrypt takes
 * hex, so ciphertext stored as text must go through bytesToHex before it comes back here. Each
 * call re-initializes the one shared Cipher, which makes an instance unfit for use by several
 * threads at once.
 */
package tr.com.torterix.iu.auzef.devutils;

import android.util.Log;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {

    private static final String TAG_DEBUG = "TAG";

    /**
     * Set once in the constructor; if getInstance fails, the error is only logged and this stays
     * null.
     */
    private Cipher cipher;
    private String iv = "fedcba9876543210";
    private String SecretKey = "0123456789abcdef";
    /**
     * The IV must be exactly 16 bytes, the AES block size, or init throws.
     */
    private IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());
    private SecretKeySpec keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

    public CryptUtils() {

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (GeneralSecurityException exception) {
            Log.d(TAG_DEBUG, exception.getMessage());
        }
    }

    public byte[] encrypt(String source) throws Exception {
        if (source != null && source.length() != 0) {
            try {
                // Re-initializing before each doFinal restarts the CBC chain from the fixed IV, so
                // equal inputs always give equal ciphertext.
                cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
                return cipher.doFinal(padString(source).getBytes());
            } catch (Exception exception) {
                Log.d(TAG_DEBUG, exception.getMessage());
                // Any failure, including a cipher left null by the constructor, is logged and
                // rethrown with an [encrypt] prefix.
                throw new Exception("[encrypt] " + exception.getMessage());
            }
        } else {
            throw new Exception("Empty string");
        }
    }

    public byte[] decrypt(String encrypted) throws Exception {
        if (encrypted != null && encrypted.length() != 0) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
                // The hex must decode to a multiple of 16 bytes for decryption without padding to
                // succeed, and the result still carries the spaces that encrypt added.
                return cipher.doFinal(hexToBytes(encrypted));
            } catch (Exception exception) {
                Log.d(TAG_DEBUG, exception.getMessage());
                throw new Exception("[decrypt] " + exception.getMessage());
            }
        } else {
            throw new Exception("Empty string");
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with a leading 0 below 16, e.g. {0x0A, 0xFF}
     * gives "0aff". Null maps to null, and an empty array maps to an empty string.
     */
    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        }
        int length = data.length;
        String hex = "";
        for (int i = 0; i < length; i++) {
            if ((data[i] & 0xFF) < 16) {
                hex = hex + "0" + Integer.toHexString(data[i] & 0xFF);
            } else {
                hex = hex + Integer.toHexString(data[i] & 0xFF);
            }
        }
        return hex;
    }

    /**
     * Reads two hex digits per byte. Null or one-character input returns null, and with odd length
     * the last digit is ignored, e.g. "0aff1" gives {0x0A, (byte) 0xFF}. parseInt throws
     * NumberFormatException on non-hex digits.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() < 2) {
            return null;
        }
        byte[] buffer = new byte[(str.length() / 2)];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, (i * 2) + 2), 16);
        }
        return buffer;
    }

    private static String padString(String source) {
        // Always adds 1 to 16 spaces, so a 16-byte input gets a whole extra block. The count uses
        // encoded bytes, not characters, e.g. 20 bytes gives 16 - 4 = 12 spaces.
        int paddingCount = 16 - (source.getBytes().length % 16);
        for (int i = 0; i < paddingCount; i++) {
            source = source + " ";
        }
        return source;
    }
}
