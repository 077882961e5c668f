/*
 * Exposes Android Keystore P-256 signing keys to JavaScript as the EltaVex module. Keys are
 * created per name, their public halves are exported as Base64 uncompressed EC points, and data is
 * signed with SHA-256 ECDSA. Signing first checks whether the key needs user authentication. If it
 * doesn't, it signs at once; otherwise it shows a strong-biometric prompt, and
 * BiometricSignCallback finishes the signature and settles the promise. Every function shares the
 * one keyStore loaded at construction.
 */
package eltavex

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class EltaVexModule : Module() {

    /**
     * Loading with null parameters is how the AndroidKeyStore provider is opened; every read,
     * write and delete in this class goes through this instance.
     */
    private val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Every name from JavaScript passes through this prefix, so the same name always addresses the
     * same Keystore entry.
     */
    private fun buildAlias(name: String) = "com.dorrerel.eltavex.$name"

    private fun exportPublicKey(name: String): String {
        val alias = buildAlias(name)
        val cert = keyStore.getCertificate(alias)
            ?: throw CodedException("Key not found: $name")
        // The certificate stored with a generated pair carries its public key; the cast expects an
        // EC key, which is what generateKey creates.
        val w = (cert.publicKey as ECPublicKey).w
        // Build uncompressed point 0x04 || X(32) || Y(32)
        val raw = ByteArray(65)
        raw[0] = 0x04
        System.arraycopy(toFixedSize32(w.affineX.toByteArray()), 0, raw, 1, 32)
        System.arraycopy(toFixedSize32(w.affineY.toByteArray()), 0, raw, 33, 32)
        // The 65 bytes encode to 88 Base64 characters, and NO_WRAP keeps them on one line.
        return Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    /**
     * BigInteger.toByteArray gives minimal two's-complement bytes, so a coordinate may come back
     * as 33 bytes (a 0x00 sign byte before a high-bit value) or fewer than 32 (leading zeros
     * dropped); this returns exactly 32 big-endian bytes.
     */
    private fun toFixedSize32(bytes: ByteArray): ByteArray {
        val out = ByteArray(32)
        if (bytes.size == 32) {
            System.arraycopy(bytes, 0, out, 0, 32)
        } else if (bytes.size == 33) {
            // Strip leading zero byte
            System.arraycopy(bytes, 1, out, 0, 32)
        } else if (bytes.size < 32) {
            // Left-pads with zeros: a 31-byte value lands in out[1..31], and out[0] stays 0x00.
            System.arraycopy(bytes, 0, out, 32 - bytes.size, bytes.size)
        } else {
            // Should not happen for P-256, but truncate defensively to last 32 bytes
            System.arraycopy(bytes, bytes.size - 32, out, 0, 32)
        }
        return out
    }

    /**
     * Synchronized so the containsAlias check and generation act as one step; two concurrent calls
     * for one name produce one key. An existing key is returned unchanged, whatever
     * requireBiometric now says.
     */
    @Synchronized
    private fun generateKey(name: String, requireBiometric: Boolean): String {
        val alias = buildAlias(name)
        if (keyStore.containsAlias(alias)) {
            return exportPublicKey(name)
        }
        val specBuilder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
        // A timeout of 0 (API 30+) or a validity of -1 (older) means each signing operation needs
        // its own strong biometric authentication, with no time window.
        if (requireBiometric) {
            specBuilder.setUserAuthenticationRequired(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                specBuilder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG
                )
            } else {
                @Suppress("DEPRECATION")
                specBuilder.setUserAuthenticationValidityDurationSeconds(-1)
            }
        }
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        try {
            // StrongBox is tried first on API 28+; if initialize or generation throws, the catch
            // retries with StrongBox off. Below API 28 the retry uses the same spec.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                specBuilder.setIsStrongBoxBacked(true)
            }
            kpg.initialize(specBuilder.build())
            kpg.generateKeyPair()
        } catch (e: Exception) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                specBuilder.setIsStrongBoxBacked(false)
            }
            kpg.initialize(specBuilder.build())
            kpg.generateKeyPair()
        }
        return exportPublicKey(name)
    }

    private fun sign(name: String, dataBase64: String, promptMessage: String, promise: Promise) {
        // Malformed Base64 throws here, before the promise is touched.
        val data = Base64.decode(dataBase64, Base64.DEFAULT)
        val alias = buildAlias(name)
        // The cast yields null both for a missing alias and for an entry that is not a private
        // key; both cases reject with the same message.
        val entry = keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
            ?: run {
                promise.reject(CodedException("Key not found: $name"))
                return
            }
        val sig = Signature.getInstance("SHA256withECDSA")
        try {
            // Initialised before any prompt because the CryptoObject must wrap a ready Signature;
            // for auth-bound keys, sign() only works after authentication.
            sig.initSign(entry.privateKey)
        } catch (e: Exception) {
            promise.reject(CodedException("Sign init failed: ${e.javaClass.simpleName}: ${e.message}", e))
            return
        }

        // Check if the key requires user authentication (biometric)
        var requiresAuth = true
        try {
            val factory = KeyFactory.getInstance(
                entry.privateKey.algorithm, "AndroidKeyStore"
            )
            val keyInfo = factory.getKeySpec(
                entry.privateKey,
                KeyInfo::class.java
            )
            requiresAuth = keyInfo.isUserAuthenticationRequired
        } catch (_: Exception) {
            // If we can't determine, assume auth is needed and go through the prompt
        }

        if (!requiresAuth) {
            // Sign directly without biometric
            try {
                sig.update(data)
                val signatureBytes = sig.sign()
                promise.resolve(Base64.encodeToString(signatureBytes, Base64.NO_WRAP))
            } catch (e: Exception) {
                promise.reject(CodedException("Signing failed: ${e.javaClass.simpleName}: ${e.message}", e))
            }
            return
        }

        // Need biometric — show prompt first, then sign inside the callback
        val fragmentActivity = appContext.currentActivity as? FragmentActivity
        // BiometricPrompt needs a FragmentActivity host; with none in the foreground, the promise
        // is rejected rather than signing.
        if (fragmentActivity == null) {
            promise.reject(CodedException("No foreground activity for biometric prompt"))
            return
        }

        // From here on, the callback owns the promise, and this method returns as soon as the
        // prompt is scheduled.
        val callback = BiometricSignCallback(data, promise)

        // The prompt is created and shown on the main thread, and its callbacks arrive on the main
        // executor.
        fragmentActivity.runOnUiThread {
            val prompt = BiometricPrompt(
                fragmentActivity,
                ContextCompat.getMainExecutor(fragmentActivity),
                callback
            )
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptMessage)
                .setSubtitle("Unlock your door")
                .setNegativeButtonText("Cancel")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()

            // Wrapping sig in a CryptoObject binds the authentication to this Signature, which the
            // callback receives unlocked.
            prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(sig))
        }
    }

    /**
     * generateKey, getPublicKey and sign are async; hasKey and deleteKey run synchronously and
     * return booleans.
     */
    override fun definition() = ModuleDefinition {
        Name("EltaVex")
        AsyncFunction("generateKey") { name: String, requireBiometric: Boolean ->
            generateKey(name, requireBiometric)
        }
        AsyncFunction("getPublicKey") { name: String ->
            exportPublicKey(name)
        }
        Function("hasKey") { name: String ->
            keyStore.containsAlias(buildAlias(name))
        }
        Function("deleteKey") { name: String ->
            val alias = buildAlias(name)
            val existed = keyStore.containsAlias(alias)
            // Returns whether an entry existed, so deleting an absent name yields false without
            // calling deleteEntry.
            if (existed) keyStore.deleteEntry(alias)
            existed
        }
        AsyncFunction("sign") { name: String, dataBase64: String, promptMessage: String, promise: Promise ->
            sign(name, dataBase64, promptMessage, promise)
        }
    }
}

/**
 * Finishes a biometric-gated signature: an error rejects the promise, and success signs the held
 * data and resolves with Base64 DER-encoded ECDSA bytes.
 */
private class BiometricSignCallback(
    private val data: ByteArray,
    private val promise: Promise
) : BiometricPrompt.AuthenticationCallback() {

    /**
     * Reached on cancel, the Cancel button, lockout and other terminal errors; errorCode is a
     * BiometricPrompt error constant.
     */
    override fun onAuthenticationError(errorCode: Int, msg: CharSequence) {
        promise.reject(
            CodedException("Biometric error $errorCode: $msg")
        )
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        try {
            // This is the CryptoObject passed to authenticate; if it or its Signature is absent,
            // the !! throws and the catch rejects the promise.
            val cryptoSig = result.cryptoObject!!.signature!!
            cryptoSig.update(data)
            val signatureBytes = cryptoSig.sign()
            promise.resolve(Base64.encodeToString(signatureBytes, Base64.NO_WRAP))
        } catch (e: Exception) {
            promise.reject(
                CodedException("Post-auth signing failed: ${e.javaClass.simpleName}: ${e.message}", e)
            )
        }
    }
}
