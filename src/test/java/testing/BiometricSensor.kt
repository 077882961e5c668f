/*
 * Shadows BiometricPrompt so that authenticate only records a pending session, which a test later
 * settles with succeed or fail. Either answer runs on the caller's executor, and success hands
 * back the CryptoObject that authenticate received.
 */
package testing

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.concurrent.Executor

/**
 * The phone's biometric sensor, a device: Robolectric's prompt shadow drops the CryptoObject on
 * success, so this one keeps the one given to authenticate and hands it back.
 */
@Implements(BiometricPrompt::class)
class BiometricSensor : ShadowBiometricPrompt() {
  @Implementation
  override fun authenticate(
    crypto: BiometricPrompt.CryptoObject,
    cancel: CancellationSignal,
    executor: Executor,
    callback: BiometricPrompt.AuthenticationCallback,
  ) {
    // Only the latest prompt is kept.
    session = { result -> executor.execute { result(callback, crypto) } }
  }

  companion object {
    /**
     * Static, so a test can answer without holding the shadow; before any authenticate, succeed
     * and fail do nothing.
     */
    private var session: ((BiometricPrompt.AuthenticationCallback, BiometricPrompt.CryptoObject) -> Unit) -> Unit = {}

    fun succeed() = session { callback, crypto ->
      callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
    }

    fun fail(code: Int, message: String) = session { callback, _ -> callback.onAuthenticationError(code, message) }
  }
}
