/*
 * Checks the WifiScan module's two reads against Robolectric's shadow WifiManager: currentSsid
 * reports the associated network's name, and scanNetworks collapses the scan results into one
 * entry per SSID.
 */
package app.wifi

import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.facebook.react.ReactHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import testing.startHost

@RunWith(RobolectricTestRunner::class)
class WifiScanModuleTest {
  private val wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)!!
  private lateinit var host: ReactHost

  @Before
  fun start() {
    host = startHost()
  }

  @Test
  fun currentSsidIsTheAssociatedNetworkWithoutQuotes() {
    // An empty name and Android's "<unknown ssid>" placeholder both come back as null.
    for ((ssid, expected) in listOf("Home" to "Home", "" to null, "<unknown ssid>" to null)) {
      shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid) })
      assertEquals(expected, host.callFunction("WifiScan", "currentSsid"))
    }
  }

  @Test
  fun scanListsTheStrongestResultPerSsid() {
    fun result(ssid: String, level: Int, frequency: Int, capabilities: String) =
      ScanResult().apply { SSID = ssid; this.level = level; this.frequency = frequency; this.capabilities = capabilities }
    // Trace: Home keeps its -45 entry from 5180 MHz, yet band24 is true through its 2437 MHz
    // result, so band24 holds if any result for the SSID is in the 2.4 GHz band. The empty SSID is
    // dropped. Lab's two entries, SAE and WEP, both count as secure, while Cafe's plain ESS does
    // not.
    shadowOf(wifi).setScanResults(
      listOf(
        result("Home", -70, 2437, "[WPA2-PSK-CCMP][ESS]"),
        result("Cafe", -60, 2412, "[ESS]"),
        result("Home", -45, 5180, "[WPA2-PSK-CCMP][ESS]"),
        result("", -30, 2412, "[ESS]"),
        result("Lab", -80, 5200, "[SAE][ESS]"),
        result("Lab", -80, 2462, "[WEP]"),
      ),
    )
    assertEquals(
      listOf(
        mapOf("ssid" to "Home", "rssi" to -45, "secure" to true, "band24" to true),
        mapOf("ssid" to "Cafe", "rssi" to -60, "secure" to false, "band24" to true),
        mapOf("ssid" to "Lab", "rssi" to -80, "secure" to true, "band24" to true),
      ),
      host.callFunction("WifiScan", "scanNetworks"),
    )
  }
}
