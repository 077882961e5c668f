/*
 * Exercises the CloseScan module's background BLE scan and the receiver that turns scan batches
 * into proximity notifications. start stores the config in the close_scan preferences. Given scan
 * permission and Bluetooth, it also registers a filtered scan that reports through a PendingIntent
 * aimed at CloseScanReceiver; stop cancels the scan and clears the active flag. deliver replays a
 * batch through that same PendingIntent and counts what the receiver posted. This lets the tests
 * fix the RSSI threshold, the far-to-near crossing rule, the cooldown and the cases where nothing
 * is posted. Battery-optimisation checks and the exemption request with its settings fallback are
 * covered as well.
 */
package app.closescan

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.Settings
import com.dorrerel.closescan.CloseScanReceiver
import com.facebook.react.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.await
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class CloseScanTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  private lateinit var host: ReactHost

  /**
   * Threshold and cooldown arrive as doubles, as JavaScript numbers do, and are stored as an int
   * and a long. The "{door}" in the title is replaced by the lock's displayName.
   */
  private val config = mapOf(
    "serviceUuid" to SERVICE,
    "locks" to listOf(mapOf("bleName" to "Gholfak-L1", "displayName" to "Front door", "moduleId" to "m 1")),
    "rssiThreshold" to -70.0,
    "cooldownMs" to 1_500.0,
    "title" to "Near {door}",
    "body" to "Tap to unlock",
    "action" to "Unlock",
  )

  @Before
  fun start() {
    host = startHost()
  }

  private val activeScans get() = shadowOf(adapter.bluetoothLeScanner).activeScans
  private lateinit var scanIntent: PendingIntent

  /**
   * Grants scan and notification permission and turns Bluetooth on before start. It then keeps the
   * scan's PendingIntent so deliver can post batches to it.
   */
  private fun startScan() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(adapter).setEnabled(true)
    host.await("CloseScan", "start", config)
    scanIntent = activeScans.single().pendingIntent()!!
  }

  /** Delivers a batch as Android does: through the scan's PendingIntent; returns how many notifications were posted. */
  private fun deliver(rssi: Int, name: String = "Gholfak-L1", error: Int? = null): Int {
    // Clears earlier notifications so the count covers only this batch.
    notifications.cancelAll()
    // Builds one advertising structure: a length byte covering the type byte and the name, then
    // type 9, then the name bytes. For "Gholfak-L1", 10 bytes, the length byte is 11.
    val record = ScanRecord.parseFromBytes(byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray())
    val result = ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), record, rssi, 0)
    val batch = Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result))
    if (error != null) batch.putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, error)
    scanIntent.send(app, 0, batch)
    // The receiver's work runs on the main looper, which must be idled before counting.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(notifications).allNotifications.size
  }

  @Test
  fun startSavesTheConfigAndRunsTheBackgroundScanUntilStop() {
    host.await("CloseScan", "start", config)
    val prefs = app.getSharedPreferences("close_scan", 0)
    assertEquals(-70, prefs.getInt("rssiThreshold", 0))
    assertEquals(1_500L, prefs.getLong("cooldownMs", 0))
    assertEquals("""[{"bleName":"Gholfak-L1","displayName":"Front door","moduleId":"m 1"}]""", prefs.getString("locks", null))
    // Without scan permission the config is kept but no scan starts.
    assertTrue(activeScans.isEmpty())

    startScan()
    val scan = activeScans.single()
    // The scan filter carries the configured service UUID.
    assertEquals(ParcelUuid.fromString(SERVICE), scan.scanFilters().single().serviceUuid)
    val target = shadowOf(scan.pendingIntent()).savedIntent
    // Batches reach CloseScanReceiver by explicit component, with this action.
    assertEquals(ComponentName(app, CloseScanReceiver::class.java), target.component)
    assertEquals("com.dorrerel.closescan.SCAN_RESULT", target.action)
    assertTrue(prefs.getBoolean("active", false))

    host.await("CloseScan", "stop")
    assertTrue(activeScans.isEmpty())
    assertEquals(false, prefs.getBoolean("active", true))
  }

  @Test
  fun batteryOptimizationAndTheExemptionRequest() {
    // A fresh Robolectric app counts as battery-optimised until the shadow PowerManager exempts
    // the package.
    assertEquals(true, host.await("CloseScan", "isBatteryOptimized"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(false, host.await("CloseScan", "isBatteryOptimized"))

    // The first request names this package directly through a package: URI.
    host.await("CloseScan", "requestBatteryExemption")
    val request = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:${app.packageName}", request.dataString)

    // Where the exemption request cannot open, the app's details screen opens instead.
    shadowOf(app).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
    shadowOf(app.packageManager).addResolveInfoForIntent(
      details,
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" } },
    )
    host.await("CloseScan", "requestBatteryExemption")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun nearLockPostsTheProximityNotification() {
    startScan()
    assertEquals(1, deliver(rssi = -60))
    // The notification id is the display name's hashCode, so each door has one notification slot
    // that a later post replaces.
    val posted = shadowOf(notifications).getNotification("Front door".hashCode())
    assertEquals("Near Front door", posted.extras.getString("android.title"))
    assertEquals("Tap to unlock", posted.extras.getString("android.text"))
    // Tapping the notification body opens this app's package.
    assertEquals(app.packageName, shadowOf(posted.contentIntent).savedIntent.`package`)
    assertEquals("Unlock", posted.actions.single().title)
    // The action opens a deep link carrying the moduleId, URL-encoded so "m 1" becomes m%201.
    assertEquals("pada://near-unlock?id=m%201", shadowOf(posted.actions.single().actionIntent).savedIntent.dataString)
  }

  @Test
  fun onlyAFarToNearCrossingOutsideTheCooldownNotifies() {
    startScan()
    // Trace at threshold -70: -60 crosses to near and notifies, and -50 stays near. -90 goes far,
    // but the -60 that follows falls inside the 1.5 s cooldown. After the wait, -90 sets far and
    // -65 crosses again and notifies.
    assertEquals(1, deliver(rssi = -60))
    assertEquals(0, deliver(rssi = -50))
    assertEquals(0, deliver(rssi = -90))
    assertEquals(0, deliver(rssi = -60))
    Thread.sleep(1_600) // the receiver's cooldown runs on the wall clock
    assertEquals(0, deliver(rssi = -90))
    assertEquals(1, deliver(rssi = -65))

    Thread.sleep(1_600) // the receiver's cooldown runs on the wall clock
    // After the second wait, -90 sets far. Then a batch with an error code, a batch naming an
    // unconfigured lock and a batch without notification permission each post nothing.
    assertEquals(0, deliver(rssi = -90))
    assertEquals(0, deliver(rssi = -60, error = 2))
    assertEquals(0, deliver(rssi = -60, name = "Gholfak-L9"))
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(0, deliver(rssi = -60))
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Once stopped, even a near batch posts nothing; after start the next near batch notifies
    // again.
    host.await("CloseScan", "stop")
    assertEquals(0, deliver(rssi = -60))
    host.await("CloseScan", "start", config)
    assertEquals(1, deliver(rssi = -60))
  }

  companion object {
    const val SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
  }
}
