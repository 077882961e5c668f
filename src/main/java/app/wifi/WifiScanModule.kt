/*
 * Exposes two synchronous functions to JavaScript under the name WifiScan: the current network's
 * SSID or null, and a list of visible networks. Both reach the WifiManager through getWifiManager,
 * which returns null without a React context. WifiManager exceptions become null or an empty list.
 */
package app.wifi

import androidx.tracing.Trace
import expo.modules.kotlin.functions.SyncFunctionComponent
import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.types.AnyType

/**
 * Native module that reads the currently associated SSID and visible WiFi networks from Android.
 */
class WifiScanModule : Module() {
  override fun definition(): ModuleDefinitionData {
    val sectionName = javaClass.toString() + ".ModuleDefinition"
    // The section is ended in finally, so it closes even if building the definition throws.
    Trace.beginSection("[ExpoModulesCore] $sectionName")
    try {
      val builder = ModuleDefinitionBuilder(this)
      builder.Name("WifiScan")

      val currentSsid = SyncFunctionComponent("currentSsid", emptyArray<AnyType>(), { _: Array<Any?> ->
        getCurrentSsid()
      })
      builder.syncFunctions.put("currentSsid", currentSsid)

      val scanNetworks = SyncFunctionComponent("scanNetworks", emptyArray<AnyType>(), { _: Array<Any?> ->
        getScanNetworks()
      })
      builder.syncFunctions.put("scanNetworks", scanNetworks)

      return builder.buildModule()
    } finally {
      Trace.endSection()
    }
  }

  private fun getCurrentSsid(): String? {
    val raw = try {
      getWifiManager()?.connectionInfo?.ssid
    } catch (_: Exception) {
      null
    }
    if (raw == null) return null
    // Quotes are removed only when present at both ends, e.g. "Home" becomes Home; empty or
    // placeholder values map to null.
    val cleaned = raw.removeSurrounding("\"")
    return if (cleaned.isEmpty() || cleaned == "<unknown ssid>") null else cleaned
  }

  private fun getScanNetworks(): List<Map<String, Any?>> {
    val wm = getWifiManager() ?: return emptyList()
    try {
      wm.startScan()
    } catch (_: Exception) {
      // A failed scan request is ignored; the last available results are read below.
    }

    val results = try {
      wm.scanResults
    } catch (_: Exception) {
      return emptyList()
    }

    // Strongest result per SSID, plus the SSIDs seen on 2.4 GHz.
    val strongest = HashMap<String, ScanResult>()
    val band24 = HashSet<String>()
    for (r in results) {
      val ssid = r.SSID
      if (ssid.isNullOrEmpty()) continue
      // Frequency is in MHz, so 2437 counts as 2.4 GHz; any result of an SSID on that band sets
      // band24, not only the strongest one.
      if (r.frequency < 3000) band24.add(ssid)
      val previous = strongest[ssid]
      // Ties keep the first result seen; only a strictly higher level replaces it.
      if (previous != null && r.level <= previous.level) continue
      strongest[ssid] = r
    }

    // secure is true when capabilities contain any listed substring, e.g. [WPA2-PSK-CCMP]; null
    // capabilities count as open.
    return strongest.values.sortedByDescending { it.level }.map { r ->
      mapOf(
        "ssid" to r.SSID,
        "rssi" to r.level,
        "secure" to securityTypes.any { (r.capabilities ?: "").contains(it) },
        "band24" to band24.contains(r.SSID),
      )
    }
  }

  private fun getWifiManager(): WifiManager? {
    val context = appContext.reactContext?.applicationContext ?: return null
    return context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
  }

  companion object {
    private val securityTypes = listOf("WPA", "WEP", "PSK", "SAE")
  }
}
