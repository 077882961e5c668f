/*
 * Tests the EltaVex key module over the in-memory AndroidKeyStore: it generates a key under an
 * alias, returns the public key in Base64, signs a Base64 payload and deletes the key. Each
 * signature is verified by the JDK against the returned key. The biometric case needs a foreground
 * activity and has BiometricSensor answer the prompt, idling the main looper on each side of the
 * answer.
 */
package eltavex

import android.os.Looper
import android.util.Base64
import com.dorrerel.app.MainActivity
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.BiometricSensor
import testing.FakeLock
import testing.await
import testing.startHost
import java.security.Signature
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BiometricSensor::class])
class EltaVexModuleTest {
  private lateinit var host: ReactHost
  /**
   * The payload as sent: Base64 of the bytes nonce-1, which verifies then checks the signature
   * against.
   */
  private val data = Base64.encodeToString("nonce-1".toByteArray(), Base64.NO_WRAP)

  @Before
  fun start() {
    host = startHost()
  }

  /**
   * Checks a DER-encoded ECDSA signature, unlike FakeLock's raw r‖s, with the key rebuilt from the
   * 65-byte point.
   */
  private fun verifies(publicKey: String, signature: Any?) =
    Signature.getInstance("SHA256withECDSA").run {
      initVerify(FakeLock.ecPublicKey(Base64.decode(publicKey, Base64.DEFAULT)))
      update("nonce-1".toByteArray())
      verify(Base64.decode(signature as String, Base64.DEFAULT))
    }

  @Test
  fun generatesKeysSignsAndDeletes() {
    val key = host.await("EltaVex", "generateKey", "door", false) as String
    val raw = Base64.decode(key, Base64.DEFAULT)
    // An uncompressed P-256 point: 0x04, then 32 bytes of X and 32 of Y.
    assertEquals(65, raw.size)
    assertEquals(4.toByte(), raw[0])
    // Generating again under the same alias, even with the flag now true, gives back the same key.
    assertEquals(key, host.await("EltaVex", "generateKey", "door", true))
    assertEquals(key, host.await("EltaVex", "getPublicKey", "door"))
    assertEquals(true, host.callFunction("EltaVex", "hasKey", "door"))

    assertTrue(verifies(key, host.await("EltaVex", "sign", "door", data, "Unlock")))

    assertEquals(true, host.callFunction("EltaVex", "deleteKey", "door"))
    // deleteKey says whether anything was removed: true once, then false.
    assertEquals(false, host.callFunction("EltaVex", "deleteKey", "door"))
    assertEquals(false, host.callFunction("EltaVex", "hasKey", "door"))
    val missing = assertThrows(CodedException::class.java) { host.await("EltaVex", "getPublicKey", "door") }
    assertEquals("Key not found: door", missing.message)
    assertEquals("Key not found: door", assertThrows(CodedException::class.java) { host.await("EltaVex", "sign", "door", data, "Unlock") }.message)
  }

  @Test
  fun biometricKeySignsAfterThePromptOnTheCurrentActivity() {
    val key = host.await("EltaVex", "generateKey", "bio", true) as String
    // No activity in front: nothing to show the prompt on.
    assertEquals(
      "No foreground activity for biometric prompt",
      assertThrows(CodedException::class.java) { host.await("EltaVex", "sign", "bio", data, "Unlock") }.message,
    )

    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    // Not await: the prompt only shows once the main looper idles, which a blocked await would
    // never let happen.
    val signed = host.callAsyncFunction("EltaVex", "sign", "bio", data, "Unlock")
    shadowOf(Looper.getMainLooper()).idle()
    BiometricSensor.succeed()
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(verifies(key, signed.get(5, TimeUnit.SECONDS)))

    val refused = host.callAsyncFunction("EltaVex", "sign", "bio", data, "Unlock")
    shadowOf(Looper.getMainLooper()).idle()
    BiometricSensor.fail(7, "Too many attempts")
    shadowOf(Looper.getMainLooper()).idle()
    val error = assertThrows(ExecutionException::class.java) { refused.get(5, TimeUnit.SECONDS) }
    // A sensor error rejects with its code and text, as in Biometric error 7: Too many attempts.
    assertEquals("Biometric error 7: Too many attempts", error.cause!!.message)
  }
}
