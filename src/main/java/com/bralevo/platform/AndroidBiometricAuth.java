/*
 * Encrypts a credentials string with a biometric-bound AES-GCM key from the Android Keystore,
 * decrypts it again after a fingerprint check, and reports each outcome to native code. A request
 * sets m_bActivateBiometric; the UI thread then initializes a cipher with the keystore key and
 * shows the BiometricPrompt. The callback built in the constructor uses that authenticated cipher.
 * On activation it encrypts m_sBiometricData and stores ciphertext and IV in the
 * fingerprint_settings preferences. On sign-in it decrypts the stored ciphertext using the stored
 * IV. SaveCredentialsToSecureStorage starts activation or overwrites the stored credentials.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.bralevo.PokerLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AndroidBiometricAuth {

    private final FragmentActivity m_activity;
    /**
     * Failed matches in the current prompt; each request resets it, and onAuthenticationFailed
     * cancels the prompt when it reaches exactly 3.
     */
    private int m_iFingerprintAttemps = 0;

    //The key alias
    private String KEY_NAME = "poker_app_secret_key_name";

    private BiometricPrompt m_biometricPrompt;
    private SharedPreferences m_credentialsPreferences;

    /**
     * -1 makes the key usable only through a fresh biometric authentication for each operation,
     * which is why the cipher reaches the prompt as a CryptoObject.
     */
    int VALIDITY_DURATION =-1;

    /**
     * Set by RequestBiometricAuthentication and read by the callbacks to tell activation (encrypt
     * and store) from sign-in (load and decrypt).
     */
    private boolean m_bActivateBiometric = false;
    /**
     * Plain credentials held from SaveCredentialsToSecureStorage until the activation callback
     * encrypts them.
     */
    private String m_sBiometricData = "";
    /**
     * The activity must be a FragmentActivity, or the cast throws. Preferences and prompt are
     * created on the UI thread, at once if the constructor runs there, otherwise when the posted
     * task runs; until then both fields are null. Prompt callbacks arrive on a private
     * single-thread executor, not on the UI thread.
     */
    public AndroidBiometricAuth(Activity activity)
    {
        m_activity = (FragmentActivity) activity;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_credentialsPreferences = m_activity.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                m_biometricPrompt = new BiometricPrompt(m_activity, executor, new BiometricPrompt.AuthenticationCallback() {

                    // Called when an unrecoverable error occurs or the prompt is dismissed.
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        PokerLog.v("===== Android Biometric: ", "onAuthenticationError: " + errorCode);
                        // A user dismissal counts as a cancel. Every other error, including a
                        // missing enrolment and the cancel after three failed matches, is a
                        // failure tagged with whether activation was in progress.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            PokerLog.i("===== Android Biometric: ", "onNegativeButtonClicked");
                            cppOnProcessCancelBiometricAuthentication();
                        } else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                            PokerLog.i("===== Android Biometric: ", "onUserCancelled");
                            cppOnProcessCancelBiometricAuthentication();
                        } else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                            PokerLog.i("===== Android Biometric: ", "onErrorNoBiometrics");
                            cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                        } else {
                            PokerLog.i("===== Android Biometric: ", "onAuthenticationError common");
                            cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                        }
                    }

                    // Called when the biometric prompt is successfully authenticated.
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        PokerLog.i("===== Android Biometric: ", "onAuthenticationSucceeded");
                        try {
                            // sign in..
                            if (!m_bActivateBiometric)
                            {
                                // Sign-in path: the stored ciphertext is Base64-decoded, and a
                                // missing entry decodes to zero bytes, which is reported as a
                                // failure instead of being decrypted.
                                String sCredentialsCoded = m_credentialsPreferences.getString("credentials","");
                                byte [] encryptedData = Base64.decode(sCredentialsCoded.getBytes("UTF-8"), Base64.DEFAULT);

                                String sData = new String(encryptedData, "UTF-8");
                                if (sData.length() > 0)
                                {
                                    // The cipher was put in decrypt mode with the stored IV before
                                    // the prompt. doFinal throws if ciphertext, IV and key don't
                                    // belong together, and the outer catch reports that as a
                                    // failed sign-in.
                                    Cipher cipher = result.getCryptoObject().getCipher();
                                    byte[] decryptDataByte = cipher.doFinal(encryptedData);
                                    String sCredentials = new String(decryptDataByte, "UTF-8");
                                    cppOnProcessBiometricAuthentication(sCredentials);
                                }
                                else
                                {
                                    //Something goes wrong...
                                    cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                                }
                            }
                            else
                            {
                                // This is the activation path. An exception here is printed and
                                // reported as a failed activation.
                                try {
                                    //Store credentials in secure storage
                                    SharedPreferences.Editor editor = m_credentialsPreferences.edit();
                                    // Without credentials no ciphertext is written, only the IV,
                                    // and the activation is reported as failed below.
                                    if ((m_sBiometricData != null) && (!m_sBiometricData.isEmpty()))
                                    {
                                        Cipher cipher = result.getCryptoObject().getCipher();
                                        byte [] encryptedData = cipher.doFinal(m_sBiometricData.getBytes("UTF-8"));
                                        editor.putString("credentials", Base64.encodeToString(encryptedData,Base64.DEFAULT));
                                    }

                                    // GCM chooses the IV when the cipher is initialized for
                                    // encryption. Storing it under decryption lets
                                    // BiometricAuthenticate rebuild the same GCMParameterSpec at
                                    // sign-in, so the two entries must come from the same
                                    // encryption.
                                    String sIV = Base64.encodeToString(result.getCryptoObject().getCipher().getIV(),Base64.DEFAULT);
                                    editor.putString("decryption", sIV);
                                    // apply writes in the background, so the native side may hear
                                    // of the outcome before the write reaches disk.
                                    editor.apply();

                                    if ((sIV != null) && !sIV.isEmpty() && (m_sBiometricData != null) && !m_sBiometricData.isEmpty())
                                        cppOnProcessActivateBiometric(true);
                                    else
                                        cppOnProcessActivateBiometric(false);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    cppOnProcessActivateBiometric(false);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                            cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        PokerLog.i("===== Android Biometric: ", "onAuthenticationFailed");
                        //Let's close dialog if number of attempts exceeded
                        m_iFingerprintAttemps++;

                        // after 3 attempts we should close dialog and pass information regarding failed finger print validation
                        if (m_iFingerprintAttemps==3) {
                            PokerLog.i("===== Android Biometric: ", "onAuthenticationFailed 3 attempts");
                            // The closed prompt ends with ERROR_CANCELED, which onAuthenticationError
                            // reports as the failure.
                            CancelBiometricAuthentication();
                        }
                    }
                });
            }
        });
    }

    /**
     * True only when the device reports the fingerprint feature and at least one fingerprint is
     * enrolled; any exception counts as false. Other biometric types are not checked.
     */
    @SuppressWarnings("MissingPermission")
    public boolean GetDeviceBiometricEnabled()
    {
        //Check if Fingerprint sensor exists and Fingerprint options enabled in Settings
        try
        {
            if (!m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
            {
                return false;
            }
            else
            {
                FingerprintManagerCompat fingerprintMgrCompat = FingerprintManagerCompat.from(m_activity);
                if (fingerprintMgrCompat.hasEnrolledFingerprints()) {
                    return true;
                } else {
                    // No fingerprint register
                    return false;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * A non-empty string is kept in m_sBiometricData and activation starts. The method then
     * returns false at once, and the real outcome arrives later through
     * cppOnProcessActivateBiometric. An empty string overwrites the credentials entry and returns
     * true. For null, getBytes throws inside the try, the exception is printed and false is
     * returned.
     */
    public boolean SaveCredentialsToSecureStorage(String aCredentials)
    {
        if ((aCredentials != null) && !aCredentials.isEmpty())
        {
            m_sBiometricData = aCredentials;
            RequestBiometricAuthentication(true);
        }
        else
        {
            // Disable...
            try
            {
                //Clear stored credentials
                SharedPreferences.Editor editor = m_credentialsPreferences.edit();
                editor.putString("credentials", Base64.encodeToString(aCredentials.getBytes("UTF-8"),Base64.DEFAULT));
                editor.apply();

                return true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Mode and attempt count are set before the prompt is posted to the UI thread, so the
     * callbacks see the values of this request.
     */
    public void RequestBiometricAuthentication(boolean aActivate)
    {
        PokerLog.i("===== Android Biometric: ", "Request biometric");
        m_bActivateBiometric = aActivate;
        m_iFingerprintAttemps = 0;
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BiometricAuthenticate();
            }
        });
    }

    /**
     * Runs on the UI thread. The three string resources are looked up by name and must exist, and
     * these lookups sit outside the try below. Activation swaps in the activate title.
     */
    public void BiometricAuthenticate()
    {
        PokerLog.i("===== Android Biometric: ", "Request biometric on UiThread");

        Resources r = m_activity.getResources();
        String sTitleKey = "biometric_title";
        String sTitle = r.getString(r.getIdentifier(sTitleKey, "string", m_activity.getPackageName()));
        String sNegativeButtonKey = "biometric_negative_button";
        String sNegativeButton = r.getString(r.getIdentifier(sNegativeButtonKey, "string", m_activity.getPackageName()));

        if (m_bActivateBiometric)
        {
            String sActivateTitleKey = "biometric_activate_title";
            sTitle = r.getString(r.getIdentifier(sActivateTitleKey, "string", m_activity.getPackageName()));
        }

        BiometricPrompt.PromptInfo promptinfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(sTitle)
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(sNegativeButton)
                .build();

        // Either of these may return null. The following init then throws, which is printed below,
        // and no prompt is shown; the native side is told of a failure.
        Cipher cipher = getCipher();
        SecretKey secretKey = getSecretKey();
        try {

            // Encrypt mode lets the cipher choose a fresh IV; decrypt mode needs the IV saved at
            // activation.
            if (m_bActivateBiometric) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            else
            {
                String sIV = m_credentialsPreferences.getString("decryption","");
                byte[] iv = Base64.decode(sIV.getBytes("UTF-8"), Base64.DEFAULT);

                // The 128-bit tag length has to match the one used for encryption. An empty or
                // corrupt stored IV makes init throw, and no prompt is shown; a failure is reported.
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);

                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            }

            // Null only while the constructor's UI-thread setup hasn't run; then no prompt is
            // shown and no result reaches native code.
            if (m_biometricPrompt != null)
                m_biometricPrompt.authenticate(promptinfo, new BiometricPrompt.CryptoObject(cipher));

        } catch (KeyPermanentlyInvalidatedException invalidatedException) {
            // The key has become unusable, as happens after the enrolled biometrics change. Its
            // entry is deleted and the method calls itself, so getSecretKey generates a new key. A
            // failure while deleting is only printed, and then no result reaches native code.
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore != null) {
                    keyStore.deleteEntry(KEY_NAME);
                    // Retry with a freshly generated key
                    BiometricAuthenticate();
                }

            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
        }
    }

    /**
     * Posted to the UI thread because onAuthenticationFailed calls this from the executor thread.
     */
    public void CancelBiometricAuthentication()
    {
        PokerLog.i("===== Android Biometric: ", "Cancel biometric");

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PokerLog.i("===== Android Biometric: ", "Cancel biometric on UiThread");
                if (m_biometricPrompt!=null)
                    m_biometricPrompt.cancelAuthentication();
            }
        });

    }

    /**
     * Creates the AES key inside the Android Keystore under the spec's alias and returns it, or
     * null when the provider, algorithm or spec is rejected.
     */
    @SuppressWarnings("MissingPermission")
    private SecretKey generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        } catch (NoSuchProviderException exception) {
            exception.printStackTrace();
        } catch (InvalidAlgorithmParameterException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the key stored under KEY_NAME, generating it on first use; null on keystore errors.
     * Its GCM block mode and lack of padding must match the transformation in getCipher. The key
     * serves both purposes, encryption for activation and decryption for sign-in.
     */
    private SecretKey getSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            //Load the key from key store
            keyStore.load(null);
            SecretKey secret_key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            if (secret_key != null) return secret_key;

            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(VALIDITY_DURATION)
                    .build();

            return generateSecretKey(keyGenParameterSpec);

        } catch (KeyStoreException exception) {
            exception.printStackTrace();
        } catch (CertificateException exception) {
            exception.printStackTrace();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (UnrecoverableKeyException exception) {
            exception.printStackTrace();
        }

        return null;
    }

    /**
     * The transformation must match the key spec built in getSecretKey; null if the platform lacks
     * it.
     */
    private Cipher getCipher() {
        try {
            return Cipher.getInstance("AES/GCM/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Declared native, so the library implementing it must be loaded before any prompt callback
     * fires. The flag tells whether the failure hit activation or sign-in.
     */
    private native void cppOnProcessFailedBiometricAuthentication(boolean m_bActivateBiometric);

    private native void cppOnProcessCancelBiometricAuthentication();

    /**
     * Receives the decrypted credentials after a successful sign-in.
     */
    private native void cppOnProcessBiometricAuthentication(String sCredentials);

    /**
     * True only when both a ciphertext and an IV were stored.
     */
    private native void cppOnProcessActivateBiometric(boolean aIsActivated);
}
