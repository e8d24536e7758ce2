/*
 * Runs AndroidBiometricAuth end to end by supplying two pieces itself. The first is an
 * AndroidKeyStore security provider that makes AES keys and finds them by alias, held in memory.
 * The second is a BiometricPrompt shadow that captures the crypto object, cancellation signal,
 * executor and callback of the latest authenticate call. A test starts an operation on
 * AndroidBiometricAuth and idles the main looper until the prompt is captured. It then calls
 * accept, reject or error, each of which runs the captured callback on the captured executor.
 * Outcomes are read as QtSide records through awaitQt. s_callback is reset before each new prompt
 * so promptShown can tell a fresh prompt from the previous one.
 */
package com.bralevo.platform;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.Looper;

import com.bralevo.AppTest;
import com.bralevo.PokerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AndroidBiometricAuthTest.FingerprintSensor.class)
public class AndroidBiometricAuthTest extends AppTest {

    /** The device's key store, in memory: AES keys made under an alias and found by it. */
    public static class AndroidKeyStore extends Provider {
        /**
         * Static, so Generator and Store share it across provider instances. Removing the provider
         * after a test leaves its entries in place.
         */
        static final Map<String, SecretKey> s_keys = new HashMap<>();

        public AndroidKeyStore() {
            // The provider must be named AndroidKeyStore so that JCA lookups by that name reach
            // these classes.
            super("AndroidKeyStore", "1.0", "in-memory stand-in of the device key store");
            // Maps JCA service types to class names. The JCA creates Store and Generator by
            // reflection, so both need public no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static class Generator extends KeyGeneratorSpi {
            private String m_alias;

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                // Only the alias is kept; key size, purposes and authentication settings in the
                // spec are not used. Any other spec type throws ClassCastException.
                m_alias = ((android.security.keystore.KeyGenParameterSpec) params).getKeystoreAlias();
            }

            /**
             * The init forms without a spec leave m_alias unset, so a later generateKey stores its
             * key under a null alias.
             */
            @Override
            protected void engineInit(SecureRandom random) {
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
            }

            @Override
            protected SecretKey engineGenerateKey() {
                try {
                    // The real key comes from the JDK's SunJCE provider at its default AES size.
                    // It is recorded under the alias so that Store.engineGetKey can return it
                    // later.
                    SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
                    s_keys.put(m_alias, key);
                    return key;
                } catch (Exception e) {
                    // Wrapped because engineGenerateKey cannot throw the checked exceptions raised
                    // by the provider lookup.
                    throw new IllegalStateException(e);
                }
            }
        }

        public static class Store extends KeyStoreSpi {
            /**
             * Only key entries exist: lookups go through s_keys, load and store do nothing,
             * certificates are absent, and setKeyEntry ignores its input. A key therefore exists
             * only once Generator has made it.
             */
            @Override public Key engineGetKey(String alias, char[] password) { return s_keys.get(alias); }
            @Override public void engineDeleteEntry(String alias) { s_keys.remove(alias); }
            @Override public boolean engineContainsAlias(String alias) { return s_keys.containsKey(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(s_keys.keySet()); }
            @Override public int engineSize() { return s_keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return s_keys.containsKey(alias); }
            @Override public void engineLoad(java.io.InputStream stream, char[] password) { }
            @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        }
    }

    /** The fingerprint sensor behind the system prompt: the test touches it with a good or bad finger. */
    @Implements(BiometricPrompt.class)
    public static class FingerprintSensor {
        static BiometricPrompt.CryptoObject s_crypto;
        static CancellationSignal s_cancel;
        static Executor s_executor;
        static BiometricPrompt.AuthenticationCallback s_callback;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                    BiometricPrompt.AuthenticationCallback callback) {
            // Kept static so the test, which has no reference to the prompt object, can later
            // complete or cancel exactly this session.
            s_crypto = crypto;
            s_cancel = cancel;
            s_executor = executor;
            s_callback = callback;
            // As the system prompt does, a cancelled session ends with BIOMETRIC_ERROR_CANCELED.
            cancel.setOnCancelListener(() -> executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "canceled")));
        }

        /**
         * Builds a success result around the captured crypto object through its non-public
         * constructor, so the app encrypts or decrypts with the very cipher it handed to the
         * prompt.
         */
        static void accept() {
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, s_crypto), ClassParameter.from(int.class, 2));
            // All three triggers post to the captured executor, so they must follow an
            // authenticate call. Before one, s_executor is null and they throw
            // NullPointerException.
            s_executor.execute(() -> s_callback.onAuthenticationSucceeded(result));
        }

        static void reject() {
            // Delivers one rejected touch. The app keeps its own count of these, and the test
            // below expects the third to be fatal.
            s_executor.execute(() -> s_callback.onAuthenticationFailed());
        }

        static void error(int code) {
            s_executor.execute(() -> s_callback.onAuthenticationError(code, "error " + code));
        }
    }

    private PokerActivity m_activity;
    private AndroidBiometricAuth m_auth;

    /**
     * The provider is added before launch so it is present from the moment the activity and
     * AndroidBiometricAuth exist. s_callback is reset so that a capture left by an earlier test
     * cannot satisfy promptShown.
     */
    @Before
    public void deviceWithKeyStore() {
        // addProvider places the provider at the lowest priority and does nothing if one with the
        // same name is already installed, which is why @After removes it.
        Security.addProvider(new AndroidKeyStore());
        FingerprintSensor.s_callback = null;
        m_activity = launch(new Intent(Intent.ACTION_MAIN));
        m_auth = new AndroidBiometricAuth(m_activity);
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    private void promptShown() {
        // Runs the queued main-thread work first, so an authenticate call posted there has already
        // happened. The non-null callback then proves that a prompt was opened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FingerprintSensor.s_callback != null);
    }

    @Test
    public void deviceBiometricsNeedHardwareAndAnEnrolledFinger() {
        assertFalse(m_auth.GetDeviceBiometricEnabled());
        shadowOf(m_activity.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
        ShadowFingerprintManager fingerprints = Shadow.extract(m_activity.getSystemService(Context.FINGERPRINT_SERVICE));
        fingerprints.setIsHardwareDetected(true);
        assertFalse(m_auth.GetDeviceBiometricEnabled());
        // One enrolled finger completes the pair. Hardware alone was still reported as false.
        fingerprints.setDefaultFingerprints(1);
        assertTrue(m_auth.GetDeviceBiometricEnabled());
    }

    @Test
    public void activationStoresTheCredentialsEncryptedAndSignInGivesThemBack() throws Exception {
        // Saving does not finish at once. It returns false and opens an activation prompt, and the
        // result arrives later as cppOnProcessActivateBiometric.
        assertFalse(m_auth.SaveCredentialsToSecureStorage("user:secret"));
        promptShown();
        FingerprintSensor.accept();
        assertEquals(Collections.singletonList("cppOnProcessActivateBiometric(true)"), awaitQt("cppOnProcessActivateBiometric", 1));
        android.content.SharedPreferences stored = m_activity.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE);
        // Two values persist in fingerprint_settings. decryption must be non-empty, and
        // credentials, once base64-decoded, must not contain the plain secret.
        assertNotEquals("", stored.getString("decryption", ""));
        assertFalse(new String(android.util.Base64.decode(stored.getString("credentials", ""), 0), "UTF-8").contains("secret"));

        // Reset so promptShown waits for the sign-in prompt instead of passing on the activation
        // prompt.
        FingerprintSensor.s_callback = null;
        m_auth.RequestBiometricAuthentication(false);
        promptShown();
        FingerprintSensor.accept();
        // Decrypting with the key made during activation gives back exactly the saved text.
        assertEquals(Collections.singletonList("cppOnProcessBiometricAuthentication(user:secret)"), awaitQt("cppOnProcessBiometricAuthentication", 1));
    }

    @Test
    public void activationThatCannotEncryptIsToldAsFailed() throws Exception {
        m_auth.SaveCredentialsToSecureStorage("user:secret");
        promptShown();
        // The app's encrypt step then throws, and activation must be reported as false instead of
        // crashing.
        FingerprintSensor.s_crypto.getCipher().doFinal(); // the key store has spent the cipher
        FingerprintSensor.accept();
        assertEquals(Collections.singletonList("cppOnProcessActivateBiometric(false)"), awaitQt("cppOnProcessActivateBiometric", 1));
    }

    @Test
    public void threeRejectedTouchesFailAndCloseThePromptAndCancelsAndErrorsAreTold() throws Exception {
        m_auth.SaveCredentialsToSecureStorage("user:secret");
        promptShown();
        FingerprintSensor.reject();
        FingerprintSensor.reject();
        // The pause lets callbacks from the first two rejections run, so the empty result shows
        // that two rejections are not yet enough to fail.
        Thread.sleep(300);
        assertTrue(awaitQt("cppOnProcessFailedBiometricAuthentication", 0).isEmpty());
        // The third rejection reports failure with true and cancels the prompt. The idle that
        // follows lets the cancel run on the main looper.
        FingerprintSensor.reject();
        assertEquals(Collections.singletonList("cppOnProcessFailedBiometricAuthentication(true)"), awaitQt("cppOnProcessFailedBiometricAuthentication", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FingerprintSensor.s_cancel.isCanceled());

        FingerprintSensor.s_callback = null;
        m_auth.RequestBiometricAuthentication(true);
        promptShown();
        // A user cancel is reported through cppOnProcessCancelBiometricAuthentication.
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals(1, awaitQt("cppOnProcessCancelBiometricAuthentication", 1).size());

        FingerprintSensor.s_callback = null;
        m_auth.RequestBiometricAuthentication(true);
        promptShown();
        // Lockout is reported as a failure, the second failure record in this test.
        FingerprintSensor.error(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);
        awaitQt("cppOnProcessFailedBiometricAuthentication", 2);

        FingerprintSensor.s_callback = null;
        m_auth.RequestBiometricAuthentication(true);
        promptShown();
        // The androidx negative-button code, passed to the platform callback, counts as a cancel.
        // The final totals confirm that each error went to exactly one callback.
        FingerprintSensor.error(androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON);
        awaitQt("cppOnProcessCancelBiometricAuthentication", 2);
        assertEquals(2, qt("cppOnProcessCancelBiometricAuthentication").size());
        assertEquals(2, qt("cppOnProcessFailedBiometricAuthentication").size());
    }

    @Test
    public void signInWithNothingStoredFailsWithNoPromptClearingSucceedsAndCancelStopsThePrompt() {
        // With nothing stored, sign-in fails at once with false and no prompt is opened.
        m_auth.RequestBiometricAuthentication(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FingerprintSensor.s_callback);
        assertEquals(Collections.singletonList("cppOnProcessFailedBiometricAuthentication(false)"), qt("cppOnProcessFailedBiometricAuthentication"));
        // Saving empty credentials returns true at once.
        assertTrue(m_auth.SaveCredentialsToSecureStorage(""));

        // Passing true opens a prompt even though nothing is stored, unlike the false call above.
        m_auth.RequestBiometricAuthentication(true);
        promptShown();
        // Cancelling from the app side trips the captured signal. Through the shadow's listener,
        // that also delivers a canceled error to the callback.
        m_auth.CancelBiometricAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FingerprintSensor.s_cancel.isCanceled());
    }
}
