/*
 * Takes the results of a PendingIntent-based background BLE scan and posts a notification when a
 * configured lock comes near. onReceive reads the settings and lock list from the "close_scan"
 * preferences, matches each result by advertised name, then hands matches to showNearNotification.
 * A per-device was-far flag and last-notified time, kept in the same preferences, limit it to one
 * notification per approach, no more often than the cooldown allows.
 */
package com.dorrerel.closescan

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import androidx.core.content.ContextCompat

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import org.json.JSONArray

/**
 * BLE scan intent receiver for the proximity feature.
 * Receives the ScanResult list delivered by a PendingIntent-based background scan; checks the
 * stored lock registry (SharedPreferences) + RSSI / was-far / cooldown then posts a Notification.
 */
class CloseScanReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Any error code in the extra ends handling with nothing done; -1 is the default when the
    // extra is absent.
    val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1)
    if (errorCode != -1) return
    val results = intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
    if (results.isNullOrEmpty()) return

    val prefs = context.getSharedPreferences("close_scan", Context.MODE_PRIVATE)
    if (!prefs.getBoolean("active", false)) return
    // With these defaults, if unset, every RSSI counts as near and no cooldown applies.
    val rssiThreshold = prefs.getInt("rssiThreshold", Int.MIN_VALUE)
    val cooldownMs = prefs.getLong("cooldownMs", 0L)
    val title = prefs.getString("title", "") ?: ""
    val body = prefs.getString("body", "") ?: ""
    val action = prefs.getString("action", "") ?: ""
    val locks = hashMapOf<String, Lock>()
    try {
      val arr = JSONArray(prefs.getString("locks", "[]"))
      for (i in 0 until arr.length()) {
        val l = arr.getJSONObject(i)
        // Keys are lowercased BLE names, so matching ignores case; any malformed entry aborts the
        // whole delivery silently.
        locks[l.getString("bleName").lowercase()] = Lock(l.getString("displayName"), l.optString("moduleId"))
      }
    } catch (_: Exception) { return }
    if (locks.isEmpty()) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) return

    val now = System.currentTimeMillis()
    for (result in results) {
      val name = result.scanRecord?.deviceName ?: continue
      val lock = locks[name.lowercase()] ?: continue
      val wasFarKey = "wasFar:" + name.lowercase()
      if (result.rssi < rssiThreshold) {
        prefs.edit().putBoolean(wasFarKey, true).apply()
        continue
      }
      // An unseen device defaults to far, so its first near sighting can notify. Once near, the
      // flag clears and stays clear until a weak reading sets it again, so only a fresh approach
      // notifies.
      val wasFar = prefs.getBoolean(wasFarKey, true)
      if (!wasFar) continue
      prefs.edit().putBoolean(wasFarKey, false).apply()
      val lastKey = "lastNotified:" + name.lowercase()
      // Example: cooldownMs 60000, last notified at 1000 and now 30000 gives 29000 < 60000, so it
      // is skipped. The was-far flag is already cleared, so that approach is used up without a
      // notification.
      if (now - prefs.getLong(lastKey, 0L) < cooldownMs) continue
      prefs.edit().putLong(lastKey, now).apply()
      showNearNotification(context, name, lock, title, body, action)
    }
  }

  private fun showNearNotification(
    context: Context,
    bleName: String,
    lock: Lock,
    title: String,
    body: String,
    action: String
  ) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val ch = NotificationChannel("proximity", "Proximity", NotificationManager.IMPORTANCE_HIGH)
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }
    val pm = context.packageManager
    val launchIntent = pm.getLaunchIntentForPackage(context.packageName)
    val pending = launchIntent?.let {
      PendingIntent.getActivity(
        context, 0, it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    // Falls back to a system icon when the app info has no icon resource (0).
    val smallIcon = context.applicationInfo.icon.let { if (it != 0) it else android.R.drawable.ic_dialog_info }
    // Only the title has {door} replaced with the lock's display name; the body is posted
    // unchanged.
    val msg = title.replace("{door}", lock.displayName)
    val builder = NotificationCompat.Builder(context, "proximity")
      .setSmallIcon(smallIcon)
      .setContentTitle(msg)
      .setContentText(body)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setAutoCancel(true)
    if (pending != null) builder.setContentIntent(pending)

    // The deep-link action button is added only when both an action label and a module id are
    // present.
    if (action.isNotEmpty() && lock.moduleId.isNotEmpty()) {
      val uri = Uri.parse("pada://near-unlock?id=" + Uri.encode(lock.moduleId))
      val act = Intent(Intent.ACTION_VIEW, uri).setPackage(context.packageName)
      val actionPending = PendingIntent.getActivity(
        context, bleName.hashCode(), act,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      builder.addAction(0, action, actionPending)
    }
    try {
      // The id comes from the display name, so a newer notification for the same name replaces the
      // earlier one; a SecurityException, such as when notifications are not permitted, is
      // ignored.
      NotificationManagerCompat.from(context).notify(lock.displayName.hashCode(), builder.build())
    } catch (_: SecurityException) { }
  }

  private data class Lock(val displayName: String, val moduleId: String)
}
