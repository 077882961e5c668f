/*
 * Reads the primary target from NativeUnlockStore each time the tile starts listening, updates the
 * label and caches the target for clicks. On a secure, locked device, a click first asks the user
 * to unlock. The unlock then runs on a single background thread while the tile shows as active.
 * The result is posted to the main thread as a toast, and the tile is refreshed. A shared flag
 * refuses a second command while one is in flight.
 */
package com.dorrerel.nativeunlock

import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import com.dorrerel.nativeunlock.NativeUnlockStore.PrimaryTarget

// Quick Settings tile that unlocks the primary target.
class UnlockTileService : TileService() {
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set only by refreshTile. A click before any refresh finds null and shows the setup toast.
   */
  private var unlockTarget: PrimaryTarget? = null

  override fun onStartListening() {
    super.onStartListening()
    refreshTile()
  }

  override fun onClick() {
    super.onClick()
    if (isSecure() && isLocked()) {
      unlockAndRun { runUnlock() }
    } else {
      runUnlock()
    }
  }

  private fun refreshTile() {
    val target = NativeUnlockStore.INSTANCE.getPrimaryTarget(this).also { unlockTarget = it }
    val tile = qsTile ?: return
    tile.label = target?.label ?: NativeUnlockStore.INSTANCE.getUnlockLabel(this)
    // Between commands the tile is always inactive; the refresh after each result returns it to
    // this state.
    tile.state = Tile.STATE_INACTIVE
    tile.updateTile()
  }

  private fun runUnlock() {
    val target = unlockTarget
    if (target == null) {
      // Refreshing here picks up a target saved since the last refresh, so the next tap can use
      // it.
      Toast.makeText(applicationContext, "No unlock target set — open the app once", Toast.LENGTH_SHORT).show()
      refreshTile()
      return
    }
    // compareAndSet claims the flag atomically. The flag lives in the companion object, so it is
    // shared by every instance of this service.
    if (!running.compareAndSet(false, true)) {
      Toast.makeText(applicationContext, "Another command is still running", Toast.LENGTH_SHORT).show()
      return
    }
    qsTile?.apply {
      state = Tile.STATE_ACTIVE
      updateTile()
    }
    val label = target.label
    executor.execute {
      val msg =
        try {
          val r = NativeUnlockStore.INSTANCE.unlock(applicationContext, target.canonicalId)
          // Any result other than "ok" shows the bare label without the check mark.
          if (r == "ok") "$label ✓" else label
        } catch (e: Exception) {
          e.message ?: "unlock failed"
        } finally {
          // The flag is cleared in finally, so a thrown error still frees the next click.
          running.set(false)
        }
      mainHandler.post { showResult(msg) }
    }
  }

  override fun onDestroy() {
    // A queued unlock still finishes; the worker thread then ends.
    executor.shutdown()
    super.onDestroy()
  }

  private fun showResult(msg: String) {
    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    refreshTile()
  }

  companion object {
    private val running = AtomicBoolean(false)
  }
}
