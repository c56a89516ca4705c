package uk.org.galrivio.workaround;

/*
 * XMR message sealing (a publisher must seal with the same scheme):
 *
 *   key     = a fresh random AES key (16 or 32 bytes) per message
 *   target  = base64( RSA/ECB/PKCS1Padding encryption of key with the display's RSA public key,
 *             the X.509 key sent as xmrPubKey in registerDisplay )
 *   iv      = 12 random bytes
 *   payload = base64( iv || AES/GCM/NoPadding encryption of the UTF-8 JSON text with key and iv,
 *             128-bit tag appended, no associated data )
 *
 * Both fields are standard base64; line breaks are allowed. decodePayload reverses this and
 * returns the JSON text.
 */

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XmrPayloadHelper {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Open an XMR message
     *
     * @param payload the sealed message, base64
     * @param target the wrapped AES key, base64
     * @param key the display's RSA private key
     * @return the JSON text
     * @throws Exception when the message cannot be opened
     */
    public static String decodePayload(String payload, String target, RSAPrivateKey key) throws Exception {
        // Unwrap the message key
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] aesKey = rsa.doFinal(Base64.decode(target, Base64.DEFAULT));

        // Split off the IV and decrypt the rest
        byte[] sealed = Base64.decode(payload, Base64.DEFAULT);
        if (sealed.length <= IV_LENGTH)
            throw new Exception("XMR payload too short");

        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(TAG_BITS, sealed, 0, IV_LENGTH));
        byte[] plain = aes.doFinal(sealed, IV_LENGTH, sealed.length - IV_LENGTH);

        return new String(plain, StandardCharsets.UTF_8);
    }
}
