/*
 * Drives the BLE unlock path under Robolectric in two ways: through the NativeUnlock module on a
 * started React host, and by calling BleUnlocker.unlock and NativeUnlockStore.unlock directly. The
 * lock is a FakeLock that answers each command with a verdict the test sets. Each test starts a
 * fresh host, and most make it ready to unlock. The tests then steer the outcome through verdicts,
 * firmware info, advertised names and the shadow clock, which the lock's cooldowns follow. The
 * expected messages fix the order of the checks: permission, then key, then Bluetooth, all before
 * any connection, and the lease before any command reaches the lock.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Base64
import com.dorrerel.nativeunlock.NativeUnlockStore
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import testing.FakeLock
import testing.await
import testing.readyToUnlock
import testing.startHost
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleUnlockerTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ReactHost

  @Before
  fun start() {
    host = startHost()
  }

  /**
   * Unlocks lock L1 with a 5 s timeout. The address defaults to the known device; passing null
   * leaves the lock to be found by its advertised name. A null command means no explicit command
   * is passed.
   */
  private fun unlock(address: String? = ADDRESS, command: String? = null) =
    BleUnlocker.unlock(app, "L1", address, command, 5_000L)

  /**
   * Runs block, expects RejectedUnlockException and returns its message, which has the form
   * "unlock rejected: <name> (<verdict>)".
   */
  private fun rejection(block: () -> Any?) = assertThrows(BleUnlocker.RejectedUnlockException::class.java) { block() }.message

  @Test
  fun unlockThroughTheModuleRunsTheLockProtocolBehindTheLease() {
    // lease = false leaves the unlock lease unset, so the module refuses before anything is
    // written to the lock. The command count of 1 after the later success shows this.
    host.readyToUnlock(lease = false)
    val lock = FakeLock(app, ADDRESS)
    // Through the module a native failure arrives as a CodedException that keeps the native
    // message.
    val noLease = assertThrows(CodedException::class.java) { host.await("NativeUnlock", "unlock", "L1", ADDRESS, null, 5_000.0) }
    assertEquals("Open the app to keep unlocking", noLease.message)

    // A positive lease lets the next call through; the store test later revokes one with -1.
    host.callFunction("NativeUnlock", "setUnlockLease", 600_000.0)
    assertEquals("ok", host.await("NativeUnlock", "unlock", "L1", ADDRESS, null, 5_000.0))
    assertEquals(1, lock.commands.size)

    // Two seconds clears the 1.1 s hold left by the success, so verdict 2 comes from the lock and
    // not from the cooldown.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    lock.verdict = 2
    val refused = assertThrows(CodedException::class.java) { host.await("NativeUnlock", "unlock", "L1", ADDRESS, null, 5_000.0) }
    assertEquals("unlock rejected: not-authorized (2)", refused.message)
  }

  @Test
  fun verdictsAndTheCooldownsThatFollow() {
    host.readyToUnlock()
    val lock = FakeLock(app, ADDRESS)
    assertEquals("ok", unlock())
    // Success holds the lock off for the command's cooldown (1.1 s without a command).
    assertEquals("unlock rejected: actuator-busy/not-enqueued (8)", rejection { unlock() })
    // 1.2 s is just past the success hold, so the first round of the loop reaches the lock.
    ShadowSystemClock.advanceBy(Duration.ofMillis(1_200))

    // A verdict of 8 from the lock reads the same as the cooldown's own refusal, so only the
    // verdict set here tells the two apart.
    for ((verdict, message) in listOf(2 to "not-authorized", 3 to "bad-length", 4 to "no-nonce", 5 to "signature-reject", 6 to "bad-command", 8 to "actuator-busy/not-enqueued")) {
      lock.verdict = verdict
      // A rejection clears the cooldown: the next try goes straight to the lock.
      assertEquals("unlock rejected: $message ($verdict)", rejection { unlock() })
    }

    // Verdict 7 is the one transient outcome: it throws TransientUnlockException instead of a
    // rejection and starts a longer hold.
    lock.verdict = 7
    assertThrows(BleUnlocker.TransientUnlockException::class.java) { unlock() }
    // 29 s after the transient failure the lock is still held off and reports code 8. Two more
    // seconds, 31 s in all, release it, so this hold ends between 29 and 31 s.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(29))
    assertEquals("unlock rejected: actuator-busy/not-enqueued (8)", rejection { unlock() })
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    lock.verdict = 1
    assertEquals("ok", unlock())
  }

  @Test
  fun firmwareDecidesWhetherTheCommandIsSentAndConfirmed() {
    host.readyToUnlock()
    // Commands travel as base64 strings; NO_WRAP keeps line breaks out of the text.
    val command = Base64.encodeToString(byteArrayOf(0, 0, 0, 1, 2, 3), Base64.NO_WRAP)
    val modern = FakeLock(app, ADDRESS)
    assertEquals("ok", unlock(command = command))
    // The signed command goes with bit 7 of byte 3 set.
    assertArrayEquals(byteArrayOf(0, 0, 0, 0x81.toByte(), 2, 3), modern.commands.single())

    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    // This FakeLock takes over the address: firmware "v1" with result = false, so no verdict can
    // be read back after the write.
    val legacy = FakeLock(app, ADDRESS, info = "v1", result = false)
    // The write happens but acceptance cannot be confirmed, so the outcome is transient and not
    // ok.
    val unknown = assertThrows(BleUnlocker.TransientUnlockException::class.java) { unlock() }
    assertEquals("Legacy firmware cannot confirm command acceptance", unknown.message)
    // One write reached the lock, and it holds null because no command was passed.
    assertEquals(listOf<ByteArray?>(null), legacy.commands)

    // 31 s clears the transient hold measured in verdictsAndTheCooldownsThatFollow.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
    val parkingCommand = Base64.encodeToString(byteArrayOf(1, 0, 0, 0, 0, 0), Base64.NO_WRAP)
    // On v1 firmware this command is refused as bad-command before any write, as the unchanged
    // count below shows.
    assertEquals("unlock rejected: bad-command (6)", rejection { unlock(command = parkingCommand) })
    assertTrue(legacy.commands.size == 1)

    // Firmware "v2|f3" counts as modern yet has no result characteristic. Found by name with
    // address = null, the lock fails with IllegalStateException and not with a verdict.
    FakeLock(app, ADDRESS, info = "v2|f3", result = false).advertise("Gholfak-L1")
    val missing = assertThrows(IllegalStateException::class.java) { unlock(address = null) }
    assertEquals("RSLT characteristic missing on modern firmware", missing.message)
  }

  @Test
  fun scanFallbackFindsTheLockByItsAdvertisedName() {
    host.readyToUnlock()
    // The device at ADDRESS lacks the lock service, so even the unlock given that address ends up
    // at the second device advertising Gholfak-L1.
    FakeLock(app, ADDRESS, lockService = false)
    val lock = FakeLock(app, "AA:BB:CC:DD:EE:02")
    lock.advertise("Gholfak-L1")
    assertEquals("ok", unlock())
    // This waits past the 1.1 s success hold, so the second unlock is not refused.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    assertEquals("ok", unlock(address = null))
    // Both unlocks, with and without an address, wrote to the advertised device.
    assertEquals(2, lock.commands.size)
  }

  @Test
  fun missingKeyPermissionOrBluetoothFailsBeforeConnecting() {
    FakeLock(app, ADDRESS)
    // Each message appears only once the check before it passes: connect permission, then a stored
    // key id, then the key itself, then the adapter state.
    assertEquals("Missing permission: android.permission.BLUETOOTH_CONNECT", assertThrows(SecurityException::class.java) { unlock() }.message)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    assertEquals("Account BLE key not set — open the app once", assertThrows(IllegalStateException::class.java) { unlock() }.message)
    // The key id is now stored, but no key exists under it yet, so the next check reports a
    // different message.
    host.callFunction("NativeUnlock", "setCredentialKey", "ble-passcode-account-7")
    assertEquals("account BLE key not found — open the app once", assertThrows(IllegalStateException::class.java) { unlock() }.message)
    // Bluetooth is switched off only now, which shows the adapter check comes after both key
    // checks.
    shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(false)
    assertEquals("Bluetooth is off", assertThrows(IllegalStateException::class.java) { unlock() }.message)
  }

  @Test
  fun storeUnlockPicksTheRegistryLockAndQueuesOnlyConfirmedUnlocks() {
    host.readyToUnlock()
    val lock = FakeLock(app, ADDRESS)
    val store = NativeUnlockStore.INSTANCE
    // Without a primary target the store refuses before looking up any lock.
    assertEquals("No unlock target set — open the app once", assertThrows(IllegalStateException::class.java) { store.unlock(app, "G9") }.message)
    // The target is set as uppercase G9, while the registry lists g9 and L1, both at the same
    // address.
    host.callFunction("NativeUnlock", "setPrimaryTarget", "G9", "Garage", "Open", false, null, null)
    host.callFunction(
      "NativeUnlock", "setDoors",
      """{"locks":[{"id":"L1","deviceId":"$ADDRESS","name":"Front"},{"id":"g9","deviceId":"$ADDRESS","parking":"AAAAAAAA","entry":false}]}""",
    )
    // Asking for L1 while the target is G9 is refused, so the requested id must match the target.
    assertEquals("Unlock target changed — tap the tile again", assertThrows(IllegalStateException::class.java) { store.unlock(app, "L1") }.message)

    // g9 matches the G9 target regardless of case. No command is passed, so the bytes sent come
    // from g9's parking field, with bit 7 of byte 3 set.
    assertEquals("ok", store.unlock(app, "g9"))
    assertArrayEquals(byteArrayOf(0, 0, 0, 0x80.toByte(), 0, 0), lock.commands.single())
    @Suppress("UNCHECKED_CAST")
    val pending = host.callFunction("NativeUnlock", "drainPendingUnlocks") as List<Map<String, Any?>>
    // A confirmed unlock is queued under the registry's spelling g9, marked as parking.
    assertEquals(listOf("g9" to true), pending.map { it["canonicalId"] to it["parking"] })

    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    host.callFunction("NativeUnlock", "setPrimaryTarget", "L1", "Front", "Open", false, null, null)
    lock.verdict = 3
    // A rejected unlock queues nothing: after the g9 entry is acked, only the later L1 success
    // remains.
    rejection { store.unlock(app, "L1") }
    lock.verdict = 1
    // Lowercase l1 matches the L1 target, and the queue records the canonical spelling L1.
    assertEquals("ok", store.unlock(app, "l1"))
    host.callFunction("NativeUnlock", "ackPendingUnlocks", listOf(pending.single()["id"]))
    @Suppress("UNCHECKED_CAST")
    val left = host.callFunction("NativeUnlock", "drainPendingUnlocks") as List<Map<String, Any?>>
    assertEquals(listOf("L1" to false), left.map { it["canonicalId"] to it["parking"] })

    // A negative lease is stale at once, so the store refuses even a valid target.
    host.callFunction("NativeUnlock", "setUnlockLease", -1.0)
    assertEquals("Open the app to keep unlocking", assertThrows(IllegalStateException::class.java) { store.unlock(app, "L1") }.message)
  }

  companion object {
    const val ADDRESS = "AA:BB:CC:DD:EE:01"
  }
}
