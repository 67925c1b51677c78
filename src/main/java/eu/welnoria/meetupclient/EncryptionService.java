/*
 * Converts strings to and from URL-safe Base64 without padding, using the platform default charset
 * for the bytes in both directions.
 */
package eu.welnoria.meetupclient;

import java.util.Base64;

import org.springframework.stereotype.Service;

@Service
public class EncryptionService {

    public String encrypt(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes());
    }

    public String decrypt(String encryptedString) {
        return new String(Base64.getUrlDecoder().decode(encryptedString));
    }
}
