/*
 * Drives the NativeUnlock module the way the JavaScript side would, calling its functions by name
 * through the ReactHost. Each effect is then checked where it lands: in NativeUnlockStore, in the
 * launcher's dynamic shortcuts, in lease freshness as the shadow clock moves, and in the
 * native_unlock preferences.
 */
package com.dorrerel.nativeunlock

import android.content.pm.ShortcutManager
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import testing.startHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeUnlockModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ReactHost

  @Before
  fun start() {
    host = startHost()
  }

  /**
   * A synchronous call into the module; the assertThrows checks below rely on a function's
   * CodedException reaching the caller.
   */
  private fun call(function: String, vararg args: Any?) = host.callFunction("NativeUnlock", function, *args)

  @Test
  fun credentialKeyAndLease() {
    assertEquals(true, call("setCredentialKey", "ble-passcode-account-42"))
    // The stored key gets a prefix: ble-passcode-account-42 reads back as
    // com.dorrerel.eltavex.ble-passcode-account-42.
    assertEquals("com.dorrerel.eltavex.ble-passcode-account-42", NativeUnlockStore.INSTANCE.requireCredentialKey(app))
    // Each malformed id is refused and leaves the key set before in place.
    for (bad in listOf("ble-passcode-account-", "ble-passcode-account-4x", "other-7")) {
      assertThrows(CodedException::class.java) { call("setCredentialKey", bad) }
    }
    assertEquals("com.dorrerel.eltavex.ble-passcode-account-42", NativeUnlockStore.INSTANCE.requireCredentialKey(app))

    assertEquals(false, call("isLeaseFresh"))
    // 60_000 is one minute in milliseconds, sent as a Double as JavaScript numbers are: the lease
    // is fresh at once and stale after 61 seconds.
    call("setUnlockLease", 60_000.0)
    assertEquals(true, call("isLeaseFresh"))
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
    assertEquals(false, call("isLeaseFresh"))
  }

  @Test
  fun primaryTargetPostsTheLauncherShortcutAndClearingRemovesIt() {
    val shortcuts = app.getSystemService(ShortcutManager::class.java)!!
    call("setPrimaryTarget", "D7", "Front door", "Open front", false, null, null)
    val shortcut = shortcuts.dynamicShortcuts.single()
    assertEquals("unlock-primary", shortcut.id)
    assertEquals("Open front", shortcut.shortLabel)
    assertEquals("exampleapp://unlock", shortcut.intent!!.dataString)
    assertEquals(NativeUnlockStore.PrimaryTarget("D7", "Front door"), NativeUnlockStore.INSTANCE.getPrimaryTarget(app))

    call("clearPrimaryTarget")
    assertNull(NativeUnlockStore.INSTANCE.getPrimaryTarget(app))
    assertTrue(shortcuts.dynamicShortcuts.isEmpty())

    // An empty label falls back to Unlock.
    call("setPrimaryTarget", "D7", "Front door", "", false, null, null)
    assertEquals("Unlock", shortcuts.dynamicShortcuts.single().shortLabel)
    call("setCredentialKey", "ble-passcode-account-7")
    call("setUnlockLease", 60_000.0)
    // Clears the shortcut, the lease and every key in native_unlock, here after a credential key
    // and a lease were both set.
    call("clearAccountState")
    assertTrue(shortcuts.dynamicShortcuts.isEmpty())
    assertEquals(false, call("isLeaseFresh"))
    assertTrue(app.getSharedPreferences("native_unlock", 0).all.isEmpty())
  }
}
