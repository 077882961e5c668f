/*
 * Installs the key store first, then sets up the activity, and sends every call through the
 * ReactHost taken from the Application. show turns each exception into a printed line instead of
 * ending the run, so every later call still executes. sync and async only differ in waiting on the
 * returned future.
 */
package com.dorrerel.app

import com.facebook.react.ReactApplication
import devices.AndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * The app's start under Robolectric, its host here: the Application from the manifest, MainActivity
 * from its launcher intent, then the JavaScript caller's part: a few calls to each module by name,
 * each result or error printed. It asserts nothing and is no test (surefire only runs it by name):
 *
 *     mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    AndroidKeyStore.install()
    val app = RuntimeEnvironment.getApplication()
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
      .setup()
    println("started ${app.javaClass.simpleName} and MainActivity")
    val host = (app as ReactApplication).reactHost

    // Async failures come out of Future.get as ExecutionException, so the cause's message is
    // printed to show the module's own error.
    fun show(call: String, result: () -> Any?) =
      println("$call -> " + try {
        "${result()}"
      } catch (e: Exception) {
        "error: ${((e as? ExecutionException)?.cause ?: e).message}"
      })
    fun sync(module: String, function: String, vararg args: Any?) =
      show("$module.$function(${args.joinToString()})") { host.callFunction(module, function, *args) }
    fun async(module: String, function: String, vararg args: Any?) =
      show("await $module.$function(${args.joinToString()})") {
        // Waits at most 10 s. A timeout is caught like any other exception and prints as an error
        // line instead of hanging the run.
        host.callAsyncFunction(module, function, *args).get(10, TimeUnit.SECONDS)
      }

    // The second setCredentialKey call prints what setting a different id over the first returns.
    sync("NativeUnlock", "setCredentialKey", "ble-passcode-account-7")
    sync("NativeUnlock", "setCredentialKey", "my-key")
    sync("NativeUnlock", "setDoors", """{"locks":[{"id":"D7","name":"Front door","deviceId":"AA:BB:CC:DD:EE:07"}]}""")
    // isLeaseFresh is printed before and after the lease is set, so the change shows in the
    // output.
    sync("NativeUnlock", "isLeaseFresh")
    sync("NativeUnlock", "setUnlockLease", 600_000.0)
    sync("NativeUnlock", "isLeaseFresh")
    sync("NativeUnlock", "drainPendingUnlocks")
    async("EltaVex", "generateKey", "ble-passcode-account-7", false)
    sync("EltaVex", "hasKey", "ble-passcode-account-7")
    async("EltaVex", "sign", "ble-passcode-account-7", "bm9uY2U=", "Unlock")
    async("EltaVex", "getPublicKey", "nobody")
    sync("WifiScan", "currentSsid")
    async("CloseScan", "isBatteryOptimized")
  }
}
