/*
 * Helpers that reach the app as JavaScript would: startHost resets state shared across tests and
 * returns the app's host. await makes an async call blocking, and readyToUnlock sets up an account
 * to unlock with.
 */
package testing

import android.Manifest
import app.ble.BleUnlocker
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import devices.AndroidKeyStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/** The app's host as the JavaScript side reaches it, with the phone's key store in place. */
fun startHost(): ReactHost {
  AndroidKeyStore.install()
  // BleUnlocker keeps cooldowns in a static map that outlives a test; clearing it stops one test's
  // unlocks from affecting the next.
  ReflectionHelpers.getStaticField<MutableMap<*, *>>(BleUnlocker::class.java, "cooldowns").clear()
  return (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
}

fun ReactHost.await(module: String, function: String, vararg args: Any?): Any? =
  try {
    callAsyncFunction(module, function, *args).get(10, TimeUnit.SECONDS)
  } catch (e: ExecutionException) {
    throw e.cause!!
  }

/** The account's BLE key made through EltaVex, the Bluetooth permissions granted, a lease taken. */
fun ReactHost.readyToUnlock(lease: Boolean = true) {
  await("EltaVex", "generateKey", "ble-passcode-account-7", false)
  callFunction("NativeUnlock", "setCredentialKey", "ble-passcode-account-7")
  shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
  if (lease) callFunction("NativeUnlock", "setUnlockLease", 600_000.0)
}
