/*
 * Starts the app from its launcher intent under Robolectric, with the key store installed before
 * every test. It checks that the Application is MainApplication and that one shared host serves
 * all four modules by name. The back press is checked on both sides of API 30.
 */
package com.dorrerel.app

import android.os.Build
import com.facebook.react.ReactApplication
import devices.AndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  private val app get() = RuntimeEnvironment.getApplication()

  @Before
  fun keyStore() = AndroidKeyStore.install()

  private fun launch() =
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
      .setup()

  @Test
  fun appStartsAndModulesAreReachableByName() {
    assertTrue(app is MainApplication)
    launch()
    val host = (app as ReactApplication).reactHost
    assertSame(host, (app as ReactApplication).reactHost)
    assertEquals(true, host.callFunction("NativeUnlock", "setCredentialKey", "ble-passcode-account-7"))
    assertEquals(false, host.callFunction("EltaVex", "hasKey", "door"))
    // Robolectric's default connection has no known SSID, which the module reports as null.
    assertNull(host.callFunction("WifiScan", "currentSsid"))
    assertEquals(true, host.callAsyncFunction("CloseScan", "isBatteryOptimized").get(5, TimeUnit.SECONDS))
  }

  @Test
  fun backPressAboveApi30FinishesTheActivity() {
    val activity = launch().get()
    @Suppress("DEPRECATION")
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressOnApi30MovesTheTaskBack() {
    val activity = launch().get()
    // SDK_INT is rewritten after launch, so only the back press sees API 30. There it moves the
    // task back instead of finishing.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    @Suppress("DEPRECATION")
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
    assertTrue(shadowOf(activity).isTaskMovedToBack ?: false)
  }
}
