// Stand-in for RNCryptorNative (tgio:rncryptor-native), an RNCryptor v3 binding whose native libraries
// are built for Android only. It hands on to JNCryptor (RNCryptor v3 in Java, on the class path), keeping
// the binding's forms: encrypt gives the Base64 text of the message as bytes, decrypt takes that text.
package tgio.rncryptor;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RNCryptorNative {

    public byte[] encrypt(String raw, String password) {
        try {
            byte[] message = new AES256JNCryptor().encryptData(raw.getBytes(StandardCharsets.UTF_8), password.toCharArray());
            return Base64.getEncoder().encode(message);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encrypted, String password) {
        try {
            byte[] message = Base64.getMimeDecoder().decode(encrypted);
            return new String(new AES256JNCryptor().decryptData(message, password.toCharArray()), StandardCharsets.UTF_8);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }
}
