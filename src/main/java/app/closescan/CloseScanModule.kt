/*
 * Expo native module that lets JavaScript check and request a battery-optimization exemption and
 * start or stop a Bluetooth LE background scan. Starting a scan saves the config in the private
 * "close_scan" preferences before any check runs. It then registers a low-power scan filtered by
 * service UUID, whose results go to CloseScanReceiver through a broadcast PendingIntent, and sets
 * "active" to true. Stopping clears "active" first, then cancels the scan with a PendingIntent
 * built the same way, so the system matches it to the one it registered.
 */
package app.closescan

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.ParcelUuid
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

import com.dorrerel.closescan.CloseScanReceiver
import com.dorrerel.closescan.NearScanConfigRecord

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONArray
import org.json.JSONObject

class CloseScanModule : Module() {

  private fun isBatteryOptimized(): Boolean {
    // With no React context or no power service this returns false, so JavaScript sees "not
    // optimized" in those cases.
    val context = appContext.reactContext ?: return false
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
    return !pm.isIgnoringBatteryOptimizations(context.packageName)
  }

  private fun openBatteryExemptionSettings() {
    val context = appContext.reactContext ?: return
    val packageUri = Uri.parse("package:${context.packageName}")

    val intents = listOf(
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri),
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
    )
    // Falls back to the app details screen when the exemption dialog cannot be opened
    for (intent in intents) {
      try {
        // NEW_TASK is needed because the application context is not an activity; the first intent
        // that starts ends the loop.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
      } catch (_: Exception) { }
    }
  }

  private fun startLeScan(config: NearScanConfigRecord) {
    val context = appContext.reactContext ?: return
    // The config is saved even when a later check aborts, so stored settings can change while
    // "active" keeps its old value.
    saveScanConfig(context, config)

    // The PendingIntent form of startScan exists only from API 26, so older devices store the
    // config and do nothing else.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From API 31 a missing BLUETOOTH_SCAN permission makes the call return quietly, without an
      // error to JavaScript.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
        != PackageManager.PERMISSION_GRANTED) {
        return
      }
    }

    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = bluetoothManager?.adapter
    val scanner = adapter?.bluetoothLeScanner
    if (adapter == null || !adapter.isEnabled || scanner == null) return

    // ParcelUuid.fromString throws on a malformed UUID string, which fails the start call after
    // the config was saved.
    val filters = listOf(
      ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(config.serviceUuid)).build()
    )

    val settings = ScanSettings.Builder()
      .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
      .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
      .build()

    val pendingIntent = createScanPendingIntent(context)
    scanner.startScan(filters, settings, pendingIntent)

    // The flag is set only after startScan returns without throwing.
    getScanPrefs(context).edit().putBoolean("active", true).apply()
  }

  private fun stopLeScan() {
    val context = appContext.reactContext ?: return
    // The flag is cleared before the version and adapter checks, so it reads false even when no
    // scan could be stopped.
    getScanPrefs(context).edit().putBoolean("active", false).apply()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = bluetoothManager?.adapter
    val scanner = adapter?.bluetoothLeScanner ?: return

    try {
      // The system finds the scan by an equal PendingIntent: same receiver, action and request
      // code as in startLeScan.
      scanner.stopScan(createScanPendingIntent(context))
    } catch (_: Exception) { }
  }

  // Scan results are delivered as broadcasts to CloseScanReceiver
  private fun createScanPendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, CloseScanReceiver::class.java).setAction("com.dorrerel.closescan.SCAN_RESULT")
    return PendingIntent.getBroadcast(
      context,
      PENDING_INTENT_REQUEST_CODE,
      intent,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // On API 31+ the intent must be mutable so the system can add scan results as extras.
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
      } else {
        PendingIntent.FLAG_UPDATE_CURRENT
      }
    )
  }

  private fun saveScanConfig(context: Context, config: NearScanConfigRecord) {
    // The locks list is stored as a JSON string, one object per lock with bleName, displayName and
    // moduleId.
    val locksArray = JSONArray()
    config.locks.forEach { lock ->
      val obj = JSONObject()
        .put("bleName", lock.bleName)
        .put("displayName", lock.displayName)
        .put("moduleId", lock.moduleId)
      locksArray.put(obj)
    }

    getScanPrefs(context).edit()
      .putString("serviceUuid", config.serviceUuid)
      .putString("locks", locksArray.toString())
      .putInt("rssiThreshold", config.rssiThreshold)
      .putLong("cooldownMs", config.cooldownMs.toLong())
      .putString("title", config.title)
      .putString("body", config.body)
      .putString("action", config.action)
      .apply()
  }

  private fun getScanPrefs(context: Context): SharedPreferences =
    context.getSharedPreferences("close_scan", Context.MODE_PRIVATE)

  override fun definition() = ModuleDefinition {
    Name("CloseScan")

    AsyncFunction("isBatteryOptimized") {
      isBatteryOptimized()
    }

    AsyncFunction("requestBatteryExemption") {
      openBatteryExemptionSettings()
    }

    AsyncFunction("start") { config: NearScanConfigRecord ->
      startLeScan(config)
    }

    AsyncFunction("stop") {
      stopLeScan()
    }
  }

  companion object {
    /**
     * Start and stop must share this code so their PendingIntents match.
     */
    private const val PENDING_INTENT_REQUEST_CODE = 7301
  }
}
