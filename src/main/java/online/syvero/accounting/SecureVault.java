/*
 * Keeps app secrets and the PIN on the device. Strings are sealed with an AES-GCM key held in the
 * Android Keystore and stored as a prefixed Base64 blob, while the PIN becomes a salted
 * PBKDF2-HMAC-SHA256 hash. encryptString and decryptString both get their key from
 * getOrCreateSecretKey, so they always use the same alias-bound key, which is created on first
 * use. verifyPin counts failures in the preferences from UiKit.prefs and sets a timed lockout that
 * getRemainingLockoutSeconds reads back. promptBiometric wraps the platform BiometricPrompt and
 * reports through BiometricCallback.
 */
package online.syvero.accounting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * Local security: secrets are stored with AES-GCM via Android Keystore.
 * PIN verification uses PBKDF2 with a lockout after repeated failures; biometrics are offered when available.
 */
public final class SecureVault {
    private static final String TAG = "SyveroSecureVault";
    /**
     * Both encrypt and decrypt branch on this marker, so changing it makes previously sealed
     * values read back as their raw stored text.
     */
    private static final String ENC_PREFIX = "vzenc1:";
    private static final String PIN_PREFIX = "vzpin1:";
    /**
     * The key is bound to this alias; a different alias yields a new key, and blobs sealed under
     * the old one then fail to decrypt and come back as "".
     */
    private static final String KEY_ALIAS = "syvero_accounting_aes_gcm_v8";
    /**
     * The count is not written into the stored hash string, so changing it makes verifyPin reject
     * every hash produced earlier.
     */
    private static final int PBKDF2_ITERS = 65536;
    private static final int MAX_ATTEMPTS = 5;
    private static final long LOCKOUT_MS = 30_000L;

    private SecureVault() {}

    /**
     * Returns the existing secret-key entry for the alias if present; only otherwise does it
     * generate a 256-bit AES key restricted to GCM without padding. load(null) must run before any
     * query on this key store.
     */
    private static SecretKey getOrCreateSecretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.Entry e = keyStore.getEntry(KEY_ALIAS, null);
            if (e instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            }
        }
        KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        keyGen.init(spec);
        return keyGen.generateKey();
    }

    /** Keystore-backed reversible encryption for prefs storage; falls back to the plain value if the Keystore fails. */
    public static String encryptString(String plain) {
        // Null and empty both map to "", matching what decryptString returns for them.
        if (plain == null || plain.isEmpty()) {
            return "";
        }
        // Already sealed input passes through unchanged, so calling this twice never encrypts
        // twice.
        if (plain.startsWith(ENC_PREFIX)) {
            return plain;
        }
        try {
            SecretKey key = getOrCreateSecretKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied; the Keystore chooses a random one at init and getIV reads it
            // back, so the same text gives a different blob each call.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is a 4-byte big-endian IV length, the IV, then ciphertext with the 16-byte
            // GCM tag appended; a 12-byte IV and 5-byte text give 4+12+21 = 37 bytes before
            // Base64.
            ByteBuffer buf = ByteBuffer.allocate(4 + iv.length + ct.length);
            buf.putInt(iv.length);
            buf.put(iv);
            buf.put(ct);
            return ENC_PREFIX + Base64.encodeToString(buf.array(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "Keystore encrypt unavailable: " + e.getMessage());
            return plain;
        }
    }

    public static String decryptString(String stored) {
        if (stored == null || stored.isEmpty()) {
            return "";
        }
        // Unprefixed values are returned as stored, so text written without encryption still
        // reads.
        if (!stored.startsWith(ENC_PREFIX)) {
            return stored;
        }
        try {
            byte[] packed = Base64.decode(stored.substring(ENC_PREFIX.length()), Base64.NO_WRAP);
            ByteBuffer buf = ByteBuffer.wrap(packed);
            int ivLen = buf.getInt();
            // Rejects IV lengths outside 8..32 and buffers too short for length field, IV and a
            // 16-byte tag; with ivLen 12 at least 32 bytes are needed. Such input yields ""
            // instead of an exception.
            if (ivLen < 8 || ivLen > 32 || packed.length < 4 + ivLen + 16) {
                return "";
            }
            byte[] iv = new byte[ivLen];
            buf.get(iv);
            byte[] ct = new byte[buf.remaining()];
            buf.get(ct);
            SecretKey key = getOrCreateSecretKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag matches the 16 bytes the length check reserves; a different key or
            // altered bytes make doFinal throw, which the catch turns into "".
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ct), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "Keystore decrypt failed: " + e.getMessage());
            return "";
        }
    }

    public static boolean isEncrypted(String stored) {
        // Tests only the prefix, not whether the blob actually decrypts.
        return stored != null && stored.startsWith(ENC_PREFIX);
    }

    /** Produces a salted PBKDF2 PIN string for storage (never plain text). */
    public static String hashPin(String pin) {
        if (pin == null || pin.isEmpty()) {
            return "";
        }
        try {
            byte[] salt = new byte[16];
            // A fresh 16-byte salt per call means hashing one PIN twice gives different strings;
            // verifyPin reads the salt back from the stored text, formatted as prefix, salt,
            // colon, hash.
            new SecureRandom().nextBytes(salt);
            byte[] hash = pbkdf2(pin, salt);
            return PIN_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "PBKDF2 error: " + e.getMessage());
            return "";
        }
    }

    private static byte[] pbkdf2(String pin, byte[] salt) throws Exception {
        // Derives 256 bits (32 bytes); clearPassword in the finally block wipes the spec's char
        // copy even when the factory throws.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERS, 256);
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return f.generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    public static boolean verifyPin(Context ctx, String storedPin, String entered) {
        if (storedPin == null || storedPin.isEmpty() || entered == null || entered.isEmpty()) {
            return false;
        }
        // Lockout is checked before any hashing, so while locked even the right PIN returns false
        // and the counters stay untouched.
        long until = getRemainingLockoutSeconds(ctx);
        if (until > 0) {
            return false;
        }
        boolean ok = false;
        if (storedPin.startsWith(PIN_PREFIX)) {
            try {
                String payload = storedPin.substring(PIN_PREFIX.length());
                // Standard Base64 has no colon, so a well-formed value splits into exactly salt
                // and hash; any other count leaves ok false.
                String[] parts = payload.split(":");
                if (parts.length == 2) {
                    byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
                    byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
                    byte[] got = pbkdf2(entered, salt);
                    // isEqual's running time does not depend on where the bytes differ; arrays of
                    // different length compare false.
                    ok = MessageDigest.isEqual(expected, got);
                }
            } catch (Exception e) {
                Log.w(TAG, "PIN verify failed: " + e.getMessage());
            }
        } else {
            // Legacy plain PIN: re-store it on a successful match
            ok = MessageDigest.isEqual(storedPin.getBytes(StandardCharsets.UTF_8), entered.getBytes(StandardCharsets.UTF_8));
            if (ok) {
                UiKit.setPin(ctx, entered);
            }
        }
        // Every call that gets past the lockout check updates the counters; an exception while
        // verifying counts as a failure.
        SharedPreferences p = UiKit.prefs(ctx);
        if (ok) {
            p.edit().putInt("pin_fail_count", 0).putLong("pin_lock_until", 0L).apply();
        } else {
            int n = p.getInt("pin_fail_count", 0) + 1;
            SharedPreferences.Editor ed = p.edit().putInt("pin_fail_count", n);
            // On the fifth failure the lock is set 30 s ahead and the count reset to 0, so after
            // the lock expires the user again gets five tries.
            if (n >= MAX_ATTEMPTS) {
                ed.putLong("pin_lock_until", System.currentTimeMillis() + LOCKOUT_MS);
                ed.putInt("pin_fail_count", 0);
            }
            ed.apply();
        }
        return ok;
    }

    public static long getRemainingLockoutSeconds(Context ctx) {
        long until = UiKit.prefs(ctx).getLong("pin_lock_until", 0L);
        long left = until - System.currentTimeMillis();
        // Rounds up to whole seconds: 1 ms left reports 1 and 30000 ms reports 30; an expired or
        // unset lock gives 0.
        return left > 0 ? (left + 999) / 1000 : 0;
    }

    public interface BiometricCallback {
        void onSuccess();

        void onFallback(String reason);
    }

    public static boolean canOfferBiometric() {
        // Checks only for API 28, where the platform BiometricPrompt exists, not for hardware or
        // enrolled biometrics.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static void promptBiometric(Activity activity, String title, String subtitle, String cancel, BiometricCallback cb) {
        // Below API 28 the callback gets onFallback synchronously; cb may be null everywhere.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (cb != null) {
                cb.onFallback("unsupported");
            }
            return;
        }
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setNegativeButton(cancel, activity.getMainExecutor(), (dialog, which) -> {
                        if (cb != null) {
                            cb.onFallback("cancelled");
                        }
                    })
                    .build();
            // Results arrive on the activity's main executor. Single failed attempts are not
            // overridden, so the prompt stays up for another try, and only success or a terminal
            // error reaches cb.
            prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    if (cb != null) {
                        cb.onSuccess();
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (cb != null) {
                        // Passes the platform's error text as the reason, or "error" when it is
                        // null.
                        cb.onFallback(errString != null ? errString.toString() : "error");
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "BiometricPrompt unavailable: " + e.getMessage());
            if (cb != null) {
                // A builder or authenticate exception also ends in onFallback, with the exception
                // message, which may be null.
                cb.onFallback(e.getMessage());
            }
        }
    }
}
