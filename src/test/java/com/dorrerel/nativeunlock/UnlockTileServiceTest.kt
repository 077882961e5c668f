/*
 * Tests UnlockTileService, the Quick Settings tile: its label follows the primary target, and each
 * click ends in a toast naming the outcome. Clicks reach a FakeLock at ADDRESS through the
 * Bluetooth shadows, using the key, permissions and lease that readyToUnlock prepared. The
 * LockScreen shadow answers isSecure so that the locked-device path can run.
 */
package com.dorrerel.nativeunlock

import android.os.Looper
import android.service.quicksettings.TileService
import com.facebook.react.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import testing.FakeLock
import testing.readyToUnlock
import testing.startHost
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** The device's answer to TileService.isSecure(), which Robolectric does not shadow. */
@Implements(TileService::class)
class LockScreen : ShadowTileService() {
  var secure = false

  @Implementation
  fun isSecure() = secure
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LockScreen::class])
class UnlockTileServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ReactHost
  private lateinit var tile: UnlockTileService

  @Before
  fun start() {
    host = startHost()
    // setupService creates the service; the tile's label is read only after onStartListening.
    tile = Robolectric.setupService(UnlockTileService::class.java)
  }

  /** Clicks the tile and waits for the toast that ends the click. */
  private fun click(): String {
    val before = ShadowToast.shownToastCount()
    tile.onClick()
    return toastAfter(before)
  }

  /**
   * Polls for about three seconds (300 rounds of idling the main looper, then sleeping 10 ms),
   * since the unlock finishes on another thread; before is the toast count to beat.
   */
  private fun toastAfter(before: Int): String {
    repeat(300) {
      shadowOf(Looper.getMainLooper()).idle()
      if (ShadowToast.shownToastCount() > before) return ShadowToast.getTextOfLatestToast()
      Thread.sleep(10)
    }
    throw AssertionError("no toast")
  }

  @Test
  fun tileShowsThePrimaryTargetAndAClickUnlocksIt() {
    host.readyToUnlock()
    FakeLock(app, ADDRESS)
    tile.onStartListening()
    assertEquals("Unlock", tile.qsTile.label)
    // With no target yet, the tile keeps its default label and a click only explains why.
    assertEquals("No unlock target set — open the app once", click())

    host.callFunction("NativeUnlock", "setPrimaryTarget", "L1", "Front door", "Open", false, ADDRESS, null)
    tile.onStartListening()
    assertEquals("Front door", tile.qsTile.label)
    assertEquals("Front door ✓", click())

    // A secure, locked device runs the unlock once the user has unlocked it.
    Shadow.extract<LockScreen>(tile).apply { secure = true; setLocked(true) }
    // Two seconds pass before clicking the same lock again; startHost clears BleUnlocker's
    // cooldowns only between tests.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    assertEquals("Front door ✓", click())
  }

  @Test
  fun clicksThatCannotUnlock() {
    host.readyToUnlock(lease = false)
    val lock = FakeLock(app, ADDRESS)
    host.callFunction("NativeUnlock", "setPrimaryTarget", "L1", "Front door", "Open", false, ADDRESS, null)
    tile.onStartListening()
    // Key and permissions but no lease: the click points to the app instead of unlocking.
    assertEquals("Open the app to keep unlocking", click())

    host.callFunction("NativeUnlock", "setUnlockLease", 600_000.0)
    host.callFunction("NativeUnlock", "setPrimaryTarget", "L2", "Back door", "Open", false, ADDRESS, null)
    // The target changed since the last onStartListening, so this click refuses until the tile
    // refreshes.
    assertEquals("Unlock target changed — tap the tile again", click())

    tile.onStartListening()
    // The gate stalls the connection, so the first click stays in flight and the second gets the
    // busy toast. Waiting past before + 1 then skips that toast and catches the delayed success.
    lock.gate = CountDownLatch(1)
    val before = ShadowToast.shownToastCount()
    tile.onClick()
    assertEquals("Another command is still running", click())
    lock.gate!!.countDown()
    assertEquals("Back door ✓", toastAfter(before + 1))
  }

  companion object {
    const val ADDRESS = "AA:BB:CC:DD:EE:01"
  }
}
