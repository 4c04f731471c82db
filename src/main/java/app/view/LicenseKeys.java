package app.view;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 *  The DSA keys that License verifies and signs licence files with. The tree holds no key
 *  material: both encodings are empty, so decoding a key always fails, no licence file
 *  verifies and none can be written.
 */
public final class LicenseKeys {

         /** PKCS#8 encoding of the private key; empty, no key ships with the program. */
         public static final byte[] privateKeyBytes = new byte[0];

         /** X.509 encoding of the public key; empty likewise. */
         private static final byte[] publicKeyBytes = new byte[0];

         public static PublicKey publicKey() throws GeneralSecurityException {
           // This decodes the X.509 bytes as a DSA key. A bad encoding throws
           // InvalidKeySpecException, which is a GeneralSecurityException.
           return KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
         }

         public static PrivateKey privateKey(byte[] encoded) throws GeneralSecurityException {
           // The caller supplies the PKCS#8 bytes. No key is kept, so each call decodes again.
           return KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
         }
}
