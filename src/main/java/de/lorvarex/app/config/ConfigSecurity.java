/*
 * Reads and writes config files either as plain text or as a password-encrypted JSON envelope, and
 * hashes passwords. Encryption derives an AES-256 key from the config password with
 * PBKDF2-HMAC-SHA256 and a fresh random salt, and encrypts with AES-GCM under a fresh random
 * 12-byte IV. The salt, IV, iteration count and ciphertext are stored as Base64 fields of the
 * envelope. readText decides by looksEncrypted whether to decrypt, and writeText decides by the
 * settings flag whether to encrypt, so a plain file stays readable after encryption is switched
 * on. Password hashes reuse the same key derivation.
 */
package de.lorvarex.app.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class ConfigSecurity {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * This count is written into every envelope and hash, so changing it leaves existing files and
     * hashes verifiable with their own stored count.
     */
    private static final int ITERATIONS = 120_000;
    private static final int KEY_BITS = 256;
    private static final int GCM_TAG_BITS = 128;

    private static final Base64.Encoder B64E = Base64.getEncoder();
    private static final Base64.Decoder B64D = Base64.getDecoder();

    private ConfigSecurity() {
    }

    public static boolean looksEncrypted(Path file) {
        try {
            if (file == null || !Files.exists(file)) return false;
            String text = Files.readString(file, StandardCharsets.UTF_8).trim();
            // This is a text check only: trimmed content starting with { and containing both
            // quoted key names is routed to decryption. Any read error counts as plain.
            return text.startsWith("{") && text.contains("\"encrypted\"") && text.contains("\"data\"");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String readText(Path file, Settings settings) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        if (!looksEncrypted(file)) return text;

        // A password is needed only when the file is actually encrypted; plain files return above
        // without it.
        String password = resolveEncryptionPassword(settings);
        if (password == null || password.isBlank()) {
            throw new IOException("Datei ist verschlüsselt, aber kein Config-Passwort ist gesetzt: " + file);
        }

        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> envelope = MAPPER.readValue(text, Map.class);
            byte[] salt = B64D.decode(String.valueOf(envelope.get("salt")));
            byte[] iv = B64D.decode(String.valueOf(envelope.get("iv")));
            byte[] data = B64D.decode(String.valueOf(envelope.get("data")));
            // Envelopes without a numeric iterations field fall back to the current constant.
            int iterations = envelope.get("iterations") instanceof Number n ? n.intValue() : ITERATIONS;

            SecretKeySpec key = deriveKey(password, salt, iterations);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // GCM checks the 128-bit tag here, so a wrong password or altered data throws instead
            // of returning garbage. The caller sees it as an IOException.
            byte[] plain = cipher.doFinal(data);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException("Verschlüsselte Config konnte nicht gelesen werden: " + e.getMessage(), e);
        }
    }

    public static void writeText(Path file, String plainText, Settings settings) throws IOException {
        Files.createDirectories(file.getParent());
        // A null settings object or encryption switched off writes plain text.
        if (settings == null || !settings.configEncryptionEnabled()) {
            Files.writeString(file, plainText, StandardCharsets.UTF_8);
            return;
        }

        String password = resolveEncryptionPassword(settings);
        if (password == null || password.isBlank()) {
            throw new IOException("Config-Verschlüsselung ist aktiv, aber kein Config-Passwort ist gesetzt.");
        }

        try {
            // The salt and IV are new on each write, so saving the same text twice gives different
            // output.
            byte[] salt = randomBytes(16);
            byte[] iv = randomBytes(12);
            SecretKeySpec key = deriveKey(password, salt, ITERATIONS);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("encrypted", true);
            envelope.put("algorithm", "AES/GCM/NoPadding");
            envelope.put("kdf", "PBKDF2WithHmacSHA256");
            envelope.put("iterations", ITERATIONS);
            envelope.put("salt", B64E.encodeToString(salt));
            envelope.put("iv", B64E.encodeToString(iv));
            envelope.put("data", B64E.encodeToString(encrypted));
            // The envelope overwrites the file in place as indented JSON, in a fixed key order.
            Files.writeString(file, MAPPER.writeValueAsString(envelope), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException("Config konnte nicht verschlüsselt geschrieben werden: " + e.getMessage(), e);
        }
    }

    /**
     * The system property wins over the environment variable, which wins over the password in the
     * settings. Blank values are skipped; null settings give "".
     */
    public static String resolveEncryptionPassword(Settings settings) {
        String prop = System.getProperty("opcua.config.password");
        if (prop != null && !prop.isBlank()) return prop;
        String env = System.getenv("OPCUA_CONFIG_PASSWORD");
        if (env != null && !env.isBlank()) return env;
        return settings == null ? "" : settings.configEncryptionPassword();
    }

    /**
     * The result is a Base64-encoded 32-byte digest, 44 characters long. Blank or null input gives
     * "".
     */
    public static String sha256(String text) {
        if (text == null || text.isBlank()) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return B64E.encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns a salted PBKDF2 hash as "pbkdf2$iterations$salt$hash" (Base64), with a fresh salt on
     * every call. Null or blank input returns "".
     */
    public static String hashPassword(String text) {
        if (text == null || text.isBlank()) return "";
        return pbkdf2Hash(text, randomBytes(16), ITERATIONS);
    }

    /**
     * For example, 120000 iterations with a 16-byte salt give "pbkdf2$120000$" followed by a
     * 24-character salt, "$", and a 44-character key.
     */
    private static String pbkdf2Hash(String text, byte[] salt, int iterations) {
        try {
            return "pbkdf2$" + iterations + "$" + B64E.encodeToString(salt) + "$"
                    + B64E.encodeToString(deriveKey(text, salt, iterations).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The comparison takes constant time. An empty stored hash never matches, and a blank password
     * is compared as sha256, which is "", so it cannot match. Hashes stored before salting are
     * plain SHA-256 and still match.
     */
    public static boolean matchesPassword(String plain, String hash) {
        if (hash == null || hash.isBlank()) return false;
        String[] parts = hash.split("\\$");
        // Rehashing with the salt and count parsed from the stored string reproduces that exact
        // string for the right password. Any other shape is compared as plain SHA-256.
        String computed = parts.length == 4 && parts[0].equals("pbkdf2") && plain != null && !plain.isBlank()
                ? pbkdf2Hash(plain, B64D.decode(parts[2]), Integer.parseInt(parts[1]))
                : sha256(plain);
        return MessageDigest.isEqual(computed.getBytes(StandardCharsets.UTF_8), hash.getBytes(StandardCharsets.UTF_8));
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt, int iterations) throws Exception {
        // The 256-bit output serves as both the AES key for config files and the stored value in
        // password hashes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] randomBytes(int len) {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        return b;
    }
}
