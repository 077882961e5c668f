/*
 * Plays a BLE lock to the app over Robolectric's adapter, device, GATT and scanner shadows. The
 * constructor hooks connections to the given address, so each GATT connect runs connect, which
 * builds a fresh lock service. The app's write to UNLK then runs check, which fills RSLT and
 * records the command. advertise serves apps that find the lock by scanning.
 */
@file:Suppress("DEPRECATION")

package testing

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.UUID

/**
 * The BLE lock, a device: a GATT peer over Robolectric's Bluetooth shadows. Each connection gets
 * the lock's service with a fresh nonce in NONCE; a write to UNLK (public key ‖ raw r‖s signature
 * ‖ command) is checked by verifying the ECDSA signature over nonce[‖command] with the key it
 * carries, and RSLT then holds [verdict] (5, signature-reject, when the check fails).
 * [info] is the INFO text (none when null); without [result] the lock has no RSLT (legacy).
 */
class FakeLock(
  context: Context,
  private val address: String,
  private val info: String? = null,
  private val result: Boolean = true,
  private val lockService: Boolean = true,
) {
  var verdict = 1
  /** While set, a connection waits for it: the unlock stays in flight. */
  var gate: java.util.concurrent.CountDownLatch? = null
  /** The command of each request whose signature held; null when the request carried none. */
  val commands = mutableListOf<ByteArray?>()
  private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val device = adapter.getRemoteDevice(address)

  init {
    shadowOf(adapter).setEnabled(true)
    shadowOf(device).setGattConnectionInterceptor { gatt -> connect(gatt) }
  }

  /** Advertises the lock's service under [name], for the scan fallback. */
  fun advertise(name: String) {
    // BLE advertising carries a 128-bit UUID little-endian, so the big-endian halves are written
    // and the whole array is reversed.
    val uuid = java.nio.ByteBuffer.allocate(16)
      .putLong(SERVICE.mostSignificantBits).putLong(SERVICE.leastSignificantBits).array().reversedArray()
    // Three length-type structures: flags (2, 1, 6), the complete 128-bit service UUID list (17,
    // 7) and the complete local name (name length plus one, 9).
    val bytes = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray()
    shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(bytes), -50, 0))
  }

  private fun connect(gatt: BluetoothGatt) {
    gate?.await()
    // Without lockService the peer still connects, but discovery finds no lock service.
    if (lockService) shadowOf(gatt).addDiscoverableService(service())
    shadowOf(gatt).notifyConnection(address)
  }

  private fun service() = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
    // A new nonce per connection, so a signature made for one connection fails on the next.
    val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
    // Made before the UNLK write handler that fills it, and filled even when result leaves it out
    // of the service.
    val rslt = BluetoothGattCharacteristic(uuid(6), BluetoothGattCharacteristic.PROPERTY_READ, 1)
    addCharacteristic(BluetoothGattCharacteristic(uuid(2), BluetoothGattCharacteristic.PROPERTY_READ, 1).apply { value = nonce })
    addCharacteristic(object : BluetoothGattCharacteristic(uuid(3), PROPERTY_WRITE, PERMISSION_WRITE) {
      override fun setValue(value: ByteArray?): Boolean {
        rslt.value = byteArrayOf(check(nonce, value!!).toByte())
        return super.setValue(value)
      }
    })
    if (info != null) addCharacteristic(BluetoothGattCharacteristic(uuid(5), BluetoothGattCharacteristic.PROPERTY_READ, 1).apply { value = info.toByteArray() })
    if (result) addCharacteristic(rslt)
  }

  private fun check(nonce: ByteArray, request: ByteArray): Int {
    // Bytes 0–64 are the public key, 65–128 the signature and the rest the command; a 129-byte
    // request has no command and signs the nonce alone.
    val command = request.copyOfRange(129, request.size).takeIf { it.isNotEmpty() }
    // The P1363 format takes the raw 64-byte r‖s, not DER.
    val valid = Signature.getInstance("SHA256withECDSAinP1363Format").run {
      initVerify(ecPublicKey(request.copyOfRange(0, 65)))
      update(if (command != null) nonce + command else nonce)
      verify(request.copyOfRange(65, 129))
    }
    if (!valid) return 5
    commands.add(command)
    return verdict
  }

  companion object {
    /** The key of an uncompressed P-256 point (0x04 ‖ X ‖ Y). */
    fun ecPublicKey(raw: ByteArray): PublicKey {
      // secp256r1 parameters come from the JDK; bytes 1–32 give X and 33–64 give Y, read as
      // unsigned, and byte 0 is not checked.
      val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        .getParameterSpec(ECParameterSpec::class.java)
      val point = ECPoint(BigInteger(1, raw.copyOfRange(1, 33)), BigInteger(1, raw.copyOfRange(33, 65)))
      return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
    }

    val SERVICE: UUID = uuid(1)

    /**
     * Digits used: 1 service, 2 NONCE, 3 UNLK, 5 INFO, 6 RSLT; n must be one digit to keep the
     * UUID's shape.
     */
    private fun uuid(n: Int) = UUID.fromString("6e40000$n-b5a3-f393-e0a9-e50e24dcca9e")
  }
}
