/*
 * Runs one challenge-response unlock of a BLE lock and throttles repeated attempts per lock.
 * unlock reserves a per-lock cooldown slot and calls attemptUnlock. It then sets the next allowed
 * time from the command's computed cooldown, or at least 30 seconds after an unknown outcome.
 * attemptUnlock loads the account EC key from the Android keystore, tries a direct GATT connection
 * to a known address for up to 5 seconds, and otherwise scans for the lock by advertised name.
 * GattUnlockCallback drives the GATT steps in order: discover services, request MTU, detect
 * firmware mode, read a nonce, write the key and signature (plus command), and read a verdict
 * byte, while the calling thread blocks on latches.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Base64
import androidx.core.content.ContextCompat
import com.dorrerel.nativeunlock.NativeUnlockStore
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object BleUnlocker {
    /**
     * Every characteristic below is looked up inside this service, and the scan filter matches on
     * it too.
     */
    private val SERVICE_UUID: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    private val NONCE_UUID: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    private val UNLOCK_UUID: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    private val INFO_UUID: UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e")
    private val RESULT_UUID: UUID = UUID.fromString("6e400006-b5a3-f393-e0a9-e50e24dcca9e")

    // Per lock: elapsed-realtime until which new unlock attempts are refused.
    private val cooldowns = ConcurrentHashMap<String, Long>()
    private val resultRequired = ConcurrentHashMap<String, Boolean>()

    /**
     * Thrown for a definite refusal by the lock or by the local command check; unlock then clears
     * the lock's cooldown entry, so a new attempt may start at once.
     */
    class RejectedUnlockException(message: String) : IllegalStateException(message)

    /**
     * Marks an outcome that may or may not have taken effect, such as an error after the unlock
     * write began; unlock then blocks the lock for at least 30 seconds.
     */
    class TransientUnlockException(message: String, cause: Throwable? = null) :
        IllegalStateException(message, cause)

    /**
     * Returns the verdict string from the GATT exchange, which is "ok" on success, and blocks the
     * calling thread until the exchange finishes, fails or times out.
     */
    fun unlock(
        context: Context,
        canonicalId: String,
        address: String?,
        commandB64: String?,
        timeoutMs: Long
    ): String {
        // Normalizes the key so " ab12 " and "AB12" share one cooldown entry.
        val normalizedLockId = canonicalId.trim().uppercase()
        // The check and the reservation happen under one monitor, so two concurrent calls for the
        // same lock cannot both pass; the second sees the reservation and gets the busy rejection.
        synchronized(cooldowns) {
            val now = SystemClock.elapsedRealtime()
            val until = cooldowns[normalizedLockId] ?: 0L
            if (until > now) {
                throw RejectedUnlockException("unlock rejected: actuator-busy/not-enqueued (8)")
            }
            // Long.MAX_VALUE marks an attempt in flight; the try below always replaces or removes
            // it, on success and on every exception.
            cooldowns[normalizedLockId] = Long.MAX_VALUE
        }

        return try {
            val result = attemptUnlock(context, canonicalId, address, commandB64, timeoutMs)
            // After success, attempts stay blocked for the command's computed cooldown, e.g. 1100
            // ms when no command was given.
            cooldowns[normalizedLockId] =
                SystemClock.elapsedRealtime() + commandB64.parseCooldown()
            result
        } catch (t: Throwable) {
            // A transient outcome might have unlocked, so the lock is blocked for at least 30
            // seconds; any other failure frees it at once.
            if (t is TransientUnlockException) {
                cooldowns[normalizedLockId] =
                    SystemClock.elapsedRealtime() + atLeastRetryDelay(commandB64.parseCooldown())
            } else {
                cooldowns.remove(normalizedLockId)
            }
            throw t
        }
    }

    private fun attemptUnlock(
        context: Context,
        lockId: String,
        address: String?,
        commandB64: String?,
        timeoutMs: Long
    ): String {
        // start anchors one timeout budget shared by the direct attempt, the scan and the
        // connection to the scanned device.
        val start = SystemClock.elapsedRealtime()
        // On Android 12 and later, connecting needs BLUETOOTH_CONNECT; scanning permission is
        // demanded up front only when no address is known, and later only if the direct attempt
        // falls through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.requirePermission(Manifest.permission.BLUETOOTH_CONNECT)
            if (address == null) {
                context.requirePermission(Manifest.permission.BLUETOOTH_SCAN)
            }
        }
        val adapter = context.getBluetoothAdapter()
        val canonicalId = lockId.trim().uppercase()
        // With no command, six zero bytes are used, which computeCooldown and the legacy byte-0
        // check both treat as code 0.
        val command = if (commandB64 != null) Base64.decode(commandB64, Base64.DEFAULT) else ByteArray(6)
        val unlockCommand = command.copyOf()
        if (unlockCommand.size != 6 && unlockCommand.size != 9) {
            throw IllegalArgumentException("invalid unlock command length")
        }
        // Sets the top bit of byte 3 on the copy before signing; the length check above keeps
        // index 3 in range.
        unlockCommand[3] = (unlockCommand[3].toInt() or 0x80).toByte()

        // The alias must name an existing keystore entry; a missing alias and a missing
        // private-key entry give the same message.
        val alias = NativeUnlockStore.INSTANCE.requireCredentialKey(context)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(alias)) {
            throw IllegalStateException("account BLE key not found — open the app once")
        }
        // 65-byte uncompressed public key sent ahead of every signature.
        val pubkey = encodePublicKey(keyStore, alias)
        val privateKey =
            (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.privateKey
                ?: throw IllegalStateException("account BLE key not found — open the app once")

        // A non-null result from the direct attempt is returned at once; null means fall back to
        // scanning, which needs BLUETOOTH_SCAN.
        if (address != null) {
            tryDirectUnlock(context, adapter, address, canonicalId, pubkey, privateKey, unlockCommand, timeoutMs, start)?.let { return it }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.requirePermission(Manifest.permission.BLUETOOTH_SCAN)
            }
        }

        // The scan gets whatever time is left, capped at 10 seconds: timeoutMs 20000 with 5000 ms
        // already spent leaves 15000, capped to 10000.
        val remainingForScan = (timeoutMs - (SystemClock.elapsedRealtime() - start)).coerceAtMost(10_000L).coerceAtLeast(0L)
        if (remainingForScan <= 0L) throw IllegalStateException("unlock timed out")

        val scannedDevice = adapter.scanForLock(canonicalId, remainingForScan)
        // The connection to the scanned device gets all remaining time, with no cap.
        val remainingOverall = (timeoutMs - (SystemClock.elapsedRealtime() - start)).coerceAtLeast(0L)
        if (remainingOverall <= 0L) throw IllegalStateException("unlock timed out")

        val callback = GattUnlockCallback(context, scannedDevice, canonicalId, pubkey, privateKey, unlockCommand)
        return callback.connectAndAwait(remainingOverall)
    }

    // Connects to a known address; any failure other than a rejection or an unknown
    // outcome returns null so the caller falls back to scanning.
    private fun tryDirectUnlock(
        context: Context,
        adapter: BluetoothAdapter,
        address: String,
        canonicalId: String,
        pubkey: ByteArray,
        privateKey: PrivateKey,
        unlockCommand: ByteArray,
        timeoutMs: Long,
        start: Long
    ): String? {
        return try {
            val device = adapter.getRemoteDevice(address)
            // Capped at 5 seconds so an unreachable address leaves time to scan; the timeout
            // thrown below is caught and becomes null like any other ordinary error.
            val remaining = (timeoutMs - (SystemClock.elapsedRealtime() - start))
                .coerceAtMost(5_000L)
                .coerceAtLeast(0L)
            if (remaining <= 0L) throw IllegalStateException("unlock timed out")
            val callback = GattUnlockCallback(context, device, canonicalId, pubkey, privateKey, unlockCommand)
            callback.connectAndAwait(remaining)
        } catch (e: RejectedUnlockException) {
            throw e
        } catch (e: TransientUnlockException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    // Converts a DER-encoded ECDSA signature into raw r || s (32 bytes each).
    private fun convertDerSignature(der: ByteArray): ByteArray {
        // One cursor is shared by the helper reads, so each read advances past what the previous
        // one consumed.
        val cursor = DerCursor()
        if (readDerByte(der, cursor) != 0x30) {
            throw IllegalStateException("bad DER: expected SEQUENCE")
        }
        // A long-form length (high bit set) is followed by that many octets, which are skipped;
        // the length value itself is not used further.
        val sequenceLength = readDerByte(der, cursor)
        if ((sequenceLength and 0x80) != 0) {
            val octets = sequenceLength and 0x7F
            repeat(octets) { readDerByte(der, cursor) }
        }
        // r and s are each trimmed or left-padded to 32 bytes, giving a 64-byte result.
        val r = readDerInteger(der, cursor)
        val s = readDerInteger(der, cursor)
        return toFixed32Integer(r) + toFixed32Integer(s)
    }

    /**
     * Reads tag 0x02, a single length byte, then that many content bytes, leaving the cursor just
     * past them.
     */
    private fun readDerInteger(der: ByteArray, cursor: DerCursor): ByteArray {
        if (readDerByte(der, cursor) != 0x02) {
            throw IllegalStateException("bad DER: expected INTEGER")
        }
        val len = readDerByte(der, cursor)
        val result = der.copyOfRange(cursor.position, cursor.position + len)
        cursor.position += len
        return result
    }

    /**
     * Returns the byte as 0..255 and post-increments the cursor; reading past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private fun readDerByte(der: ByteArray, cursor: DerCursor): Int =
        der[cursor.position++].toInt() and 0xFF

    /** Read position within a DER-encoded signature. */
    private class DerCursor(var position: Int = 0)

    /**
     * Strips leading zero bytes but keeps at least one, then left-pads to 32: a 33-byte value 00
     * xx.. becomes its last 32 bytes, and a 31-byte value gains one leading zero.
     */
    private fun toFixed32Integer(integer: ByteArray): ByteArray {
        var start = 0
        while (start < integer.size - 1 && integer[start] == 0.toByte()) start++
        val trimmed = integer.copyOfRange(start, integer.size)
        if (trimmed.size > 32) {
            throw IllegalStateException("integer too large for P-256 field")
        }
        return ByteArray(32).also { trimmed.copyInto(it, 32 - trimmed.size) }
    }

    // Uncompressed EC point: 0x04 || X || Y.
    private fun encodePublicKey(keyStore: KeyStore, alias: String): ByteArray {
        // The public key comes from the certificate stored under the alias; a non-EC key makes the
        // cast below throw ClassCastException.
        val certificate = keyStore.getCertificate(alias)
            ?: throw IllegalStateException("account BLE key not found — open the app once")
        val point = (certificate.publicKey as ECPublicKey).w
        return ByteArray(65).also { result ->
            result[0] = 0x04
            // X fills bytes 1 to 32 and Y fills bytes 33 to 64.
            padTo32(point.affineX.toByteArray()).copyInto(result, 1)
            padTo32(point.affineY.toByteArray()).copyInto(result, 33)
        }
    }

    /**
     * BigInteger.toByteArray is two's complement, so a coordinate with its top bit set carries a
     * leading sign byte (33 bytes) and a small one is shorter; each case is brought to exactly 32
     * bytes.
     */
    private fun padTo32(value: ByteArray): ByteArray {
        val result = ByteArray(32)
        when {
            value.size == 32 -> value.copyInto(result)
            value.size == 33 -> value.copyInto(result, 0, 1, 33)
            value.size < 32 -> value.copyInto(result, 32 - value.size)
            else -> value.copyInto(result, 0, value.size - 32, value.size)
        }
        return result
    }

    /**
     * Throws instead of returning null, so callers get either an enabled adapter or an exception.
     */
    private fun Context.getBluetoothAdapter(): BluetoothAdapter {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: throw IllegalStateException("Bluetooth unavailable on this device")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth is off")
        return adapter
    }

    /**
     * Throws SecurityException, which unlock treats as non-transient and so clears the cooldown.
     */
    private fun Context.requirePermission(permission: String) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Missing permission: $permission")
        }
    }

    /**
     * Blocks up to timeoutMs for the first advertisement carrying the lock's service whose name
     * matches, ignoring case, the fixed prefix followed by canonicalId.
     */
    private fun BluetoothAdapter.scanForLock(canonicalId: String, timeoutMs: Long): BluetoothDevice {
        val scanner = bluetoothLeScanner ?: throw IllegalStateException("BLE scanner unavailable")
        val expectedName = "Gholfak-$canonicalId"
        // Released either by a match or by a scan failure; after a failure found stays null.
        val latch = CountDownLatch(1)
        val found = arrayOfNulls<BluetoothDevice>(1)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Prefers the name in the advertisement record over the device's cached name.
                val name = result.scanRecord?.deviceName ?: result.device?.name
                if (name != null && name.equals(expectedName, ignoreCase = true)) {
                    found[0] = result.device
                    latch.countDown()
                }
            }

            override fun onScanFailed(errorCode: Int) {
                latch.countDown()
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, callback)
        try {
            // A timeout is not an error here; the null check below reports it as not found.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // stopScan runs even if the wait is interrupted, and its own errors are swallowed so
            // they cannot replace the result.
            try {
                scanner.stopScan(callback)
            } catch (_: Exception) {
            }
        }
        return found[0] ?: throw IllegalStateException("Lock not found nearby")
    }

    /**
     * Signs the SHA-256 digest of data with the keystore key and returns the raw 64-byte r || s
     * form.
     */
    private fun signWithKey(key: PrivateKey, data: ByteArray): ByteArray {
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(data) }.sign()
        return convertDerSignature(signature)
    }

    /**
     * Derives how long unlock blocks further attempts: byte 0 is a code, bytes 1-2 a big-endian
     * retry interval, and in nine-byte commands byte 6 an attempt count and bytes 7-8 a big-endian
     * retry step.
     */
    fun computeCooldown(command: ByteArray?): Long {
        val verdictCode = command?.getOrNull(0)?.toInt()?.and(0xFF) ?: 0
        // Codes 5 and above short-circuit to 100 ms.
        if (verdictCode >= 5) return 100L

        val retryRaw = if (command != null && command.size >= 3) {
            ((command[1].toInt() and 0xFF) shl 8) or (command[2].toInt() and 0xFF)
        } else {
            0
        }
        val minimumSingleAttempt = if (verdictCode == 0) 100 else 300
        // A zero interval defaults to 1000 ms for code 0 or 500 ms otherwise; a set interval is
        // clamped to at least 100 ms (code 0) or 300 ms, and at most 15000.
        val timeBetween = if (retryRaw == 0) {
            if (verdictCode == 0) 1000 else 500
        } else {
            retryRaw.coerceIn(minimumSingleAttempt, 15_000)
        }

        // A count of 0 means 1, counts above 10 become 10, and commands shorter than nine bytes
        // count once.
        val attemptCount = if (command != null && command.size >= 9) {
            (command[6].toInt() and 0xFF).takeIf { it != 0 }?.coerceAtMost(10) ?: 1
        } else {
            1
        }
        val stepRaw = if (command != null && command.size >= 9) {
            ((command[7].toInt() and 0xFF) shl 8) or (command[8].toInt() and 0xFF)
        } else {
            0
        }
        // A zero step defaults to 500 ms; any other value is clamped to 50..5000.
        val retryStep = if (stepRaw == 0) 500 else stepRaw.coerceIn(50, 5_000)
        // Example: code 2, interval 400, count 3, step 200 gives 400*3 + 2*200 + 100 = 1700,
        // raised to 2000 below; a null command gives 1000 + 0 + 100 = 1100.
        val rawCooldown = timeBetween.toLong() * attemptCount + (attemptCount - 1L) * retryStep + 100L

        // Codes 1 to 4 get a 2-second floor; code 0 keeps the raw value.
        return when (verdictCode) {
            0 -> rawCooldown
            in 1..4 -> maxOf(2_000L, rawCooldown)
            else -> rawCooldown
        }
    }

    /**
     * Floor of 30 seconds applied after transient failures.
     */
    fun atLeastRetryDelay(cooldownMs: Long): Long = maxOf(30_000L, cooldownMs)

    /**
     * A null or undecodable string counts as a null command, so the cooldown falls back to the
     * defaults (1100 ms).
     */
    private fun String?.parseCooldown(): Long {
        val command = this?.let {
            try {
                Base64.decode(it, Base64.DEFAULT)
            } catch (_: Exception) {
                null
            }
        }
        return computeCooldown(command)
    }

    /**
     * One-shot state machine for a single connection: each callback starts the next GATT
     * operation, and the first call to succeed or fail fixes the outcome and releases done.
     */
    private class GattUnlockCallback(
        private val context: Context,
        private val device: BluetoothDevice,
        private val canonicalId: String,
        private val pubkey: ByteArray,
        private val privateKey: PrivateKey,
        private val cmd: ByteArray
    ) : BluetoothGattCallback() {
        private val done = CountDownLatch(1)
        @Volatile private var result: String? = null
        @Volatile private var failure: Throwable? = null
        /**
         * Set under the monitor once the unlock write is queued; after that, fail turns ordinary
         * errors into unknown outcomes.
         */
        @Volatile private var writeStarted = false
        /**
         * Kept only so connectAndAwait can close the connection; the callbacks use the gatt they
         * are handed.
         */
        private var gatt: BluetoothGatt? = null
        /**
         * Starts UNKNOWN and becomes LEGACY or REQUIRED once the result or info characteristic has
         * been checked, always before the nonce read.
         */
        private var mode = FirmwareMode.UNKNOWN

        /**
         * Blocks until an outcome or timeoutMs; on timeout it records a failure, which fail
         * reports as an unknown outcome if the write had already started.
         */
        fun connectAndAwait(timeoutMs: Long): String {
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
                ?: throw IllegalStateException("connect failed: connectGatt returned null")
            try {
                if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                    fail(IllegalStateException("unlock timed out"))
                }
            } finally {
                // Closes the connection on every exit path, including timeout and interruption.
                try {
                    gatt?.close()
                } catch (_: Exception) {
                }
                gatt = null
            }
            failure?.let { throw it }
            return result ?: throw IllegalStateException("unlock produced no result")
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Every callback returns early once an outcome exists, so late events cannot overwrite
            // it.
            if (isDone()) return
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // High priority is requested before discovery; its return value is not
                    // checked.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                    if (!gatt.discoverServices()) {
                        fail(IllegalStateException("connect failed: discoverServices not started"))
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // A disconnect before a verdict fails the attempt; if the write had started,
                    // fail reports it as an unknown outcome.
                    if (result == null) {
                        fail(IllegalStateException("connect failed: disconnected (status $status)"))
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (isDone()) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(IllegalStateException("discover failed (status $status)"))
                return
            }
            // If the MTU request cannot be started, onMtuChanged will not fire, so firmware
            // detection starts here instead.
            if (!gatt.requestMtu(247)) {
                readFirmwareInfo(gatt)
            }
        }

        /**
         * Continues whatever the MTU status, so a refused MTU change does not stop the unlock.
         */
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (isDone()) return
            readFirmwareInfo(gatt)
        }

        /**
         * Uses the three-argument callback and ch.value, dispatching on which characteristic was
         * read.
         */
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (isDone()) return
            when (ch.uuid) {
                INFO_UUID -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(IllegalStateException("read info failed (status $status)"))
                        return
                    }
                    val value = ch.value ?: run {
                        fail(IllegalStateException("empty info read"))
                        return
                    }
                    val infoText = String(value, Charsets.UTF_8)
                    // Info text such as "v2|f1" contains a flag token and selects REQUIRED; any
                    // other text selects LEGACY.
                    mode = if (infoText.hasFlagToken()) FirmwareMode.REQUIRED else FirmwareMode.LEGACY
                    if (mode == FirmwareMode.REQUIRED) {
                        resultRequired[canonicalId] = true
                        // REQUIRED firmware must also expose a readable result characteristic,
                        // since the verdict is read from it after the write.
                        val resultCharacteristic = findCharacteristic(gatt, RESULT_UUID)
                            ?: run {
                                fail(IllegalStateException("RSLT characteristic missing on modern firmware"))
                                return
                            }
                        if (resultCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
                            fail(IllegalStateException("RSLT characteristic is not readable on modern firmware"))
                            return
                        }
                    }
                    readNonce(gatt)
                }
                NONCE_UUID -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail(IllegalStateException("read nonce failed (status $status)"))
                        return
                    }
                    val nonce = ch.value ?: run {
                        fail(IllegalStateException("empty nonce read"))
                        return
                    }
                    // The nonce is signed exactly as read, whatever its length.
                    signAndWriteUnlock(gatt, nonce)
                }
                RESULT_UUID -> {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        failRsltUnavailable("read failed (status $status)")
                        return
                    }
                    // Only the first byte of the result value is the verdict; any further bytes
                    // are ignored.
                    val value = ch.value?.firstOrNull() ?: run {
                        failRsltUnavailable("empty read")
                        return
                    }
                    handleVerdict(value.toInt() and 0xFF)
                }
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            ch: BluetoothGattCharacteristic,
            status: Int
        ) {
            // Only the unlock write matters here; a successful write leads to reading the verdict,
            // and since writeStarted is already true, errors from here on become unknown outcomes
            // unless already rejected or transient.
            if (isDone() || ch.uuid != UNLOCK_UUID) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(IllegalStateException("write unlock failed (status $status)"))
                return
            }
            val resultCharacteristic = findCharacteristic(gatt, RESULT_UUID) ?: run {
                failRsltUnavailable("RSLT characteristic missing")
                return
            }
            if (!gatt.readCharacteristic(resultCharacteristic)) {
                failRsltUnavailable("read not started")
            }
        }

        /**
         * Chooses the mode: a readable result characteristic means REQUIRED without reading info;
         * with neither result nor info the lock is LEGACY; otherwise the info read decides in
         * onCharacteristicRead.
         */
        private fun readFirmwareInfo(gatt: BluetoothGatt) {
            if (isDone()) return
            val resultCharacteristic = findCharacteristic(gatt, RESULT_UUID)
            if (resultCharacteristic != null) {
                if (resultCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) {
                    fail(IllegalStateException("RSLT characteristic is not readable"))
                    return
                }
                mode = FirmwareMode.REQUIRED
                resultRequired[canonicalId] = true
                readNonce(gatt)
                return
            }
            val infoCharacteristic = findCharacteristic(gatt, INFO_UUID)
            if (infoCharacteristic == null) {
                mode = FirmwareMode.LEGACY
                readNonce(gatt)
                return
            }
            if (!gatt.readCharacteristic(infoCharacteristic)) {
                fail(IllegalStateException("read info not started"))
            }
        }

        /**
         * Starts the nonce read, whose callback continues in signAndWriteUnlock.
         */
        private fun readNonce(gatt: BluetoothGatt) {
            if (isDone()) return
            val nonceCharacteristic = findCharacteristic(gatt, NONCE_UUID)
                ?: run {
                    fail(IllegalStateException("Lock not found: NONCE characteristic missing"))
                    return
                }
            if (!gatt.readCharacteristic(nonceCharacteristic)) {
                fail(IllegalStateException("read nonce not started"))
            }
        }

        // Signs nonce (plus the command on firmware that requires it) and writes
        // pubkey || signature [|| command] to the unlock characteristic.
        private fun signAndWriteUnlock(gatt: BluetoothGatt, nonce: ByteArray) {
            if (isDone()) return
            try {
                // REQUIRED firmware signs and sends the full command; other modes send no command
                // and refuse locally, before anything is written, unless byte 0 is zero.
                val argument = when (mode) {
                    FirmwareMode.REQUIRED -> cmd
                    else -> {
                        val verdictByte = cmd.firstOrNull()
                        if (verdictByte == null || (verdictByte.toInt() and 0xFF) != 0) {
                            fail(RejectedUnlockException("unlock rejected: bad-command (6)"))
                            return
                        }
                        null
                    }
                }
                // Request sizes: 65-byte key plus 64-byte signature gives 129 bytes, or 135 or 138
                // bytes with a six- or nine-byte command.
                val signedData = if (argument != null) nonce + argument else nonce
                val signature = signWithKey(privateKey, signedData)
                val request = if (argument != null) pubkey + signature + argument else pubkey + signature
                val unlockCharacteristic = findCharacteristic(gatt, UNLOCK_UUID) ?: run {
                    fail(IllegalStateException("Lock not found: UNLK characteristic missing"))
                    return
                }
                @Suppress("DEPRECATION")
                unlockCharacteristic.value = request
                unlockCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // Holding the monitor while starting the write keeps a concurrent timeout in fail
                // from choosing between unknown and plain failure before writeStarted is set.
                synchronized(this) {
                    if (!isDone()) {
                        writeStarted = gatt.writeCharacteristic(unlockCharacteristic)
                        if (!writeStarted) {
                            fail(IllegalStateException("write unlock not started"))
                        }
                    }
                }
            } catch (e: Exception) {
                // Signing or keystore errors here happen before the write, so they stay plain
                // failures; after a started write, fail wraps them.
                fail(IllegalStateException("sign/write failed: ${e.message}", e))
            }
        }

        private fun handleVerdict(verdict: Int) {
            // Verdict 1 is success; 2-6 and 8 are definite rejections that let unlock clear the
            // cooldown; any other value, including 0 and 7, is treated as an unknown outcome.
            if (verdict == 1) {
                succeed("ok")
                return
            }
            when (verdict) {
                2, 3, 4, 5, 6, 8 -> fail(
                    RejectedUnlockException(
                        "unlock rejected: ${verdict.verdictMessage()} ($verdict)"
                    )
                )
                else -> fail(TransientUnlockException("Invalid command verdict: $verdict"))
            }
        }

        /**
         * Reached only after the unlock write has started, so both branches end as unknown
         * outcomes, the second through the wrapping in fail, with different messages.
         */
        private fun failRsltUnavailable(detail: String) {
            if (mode == FirmwareMode.LEGACY) {
                fail(TransientUnlockException("Legacy firmware cannot confirm command acceptance"))
            } else {
                fail(IllegalStateException("RSLT unavailable on modern/unknown firmware: $detail"))
            }
        }

        /**
         * Looks characteristics up only inside the lock's service; null if either the service or
         * the characteristic is absent.
         */
        private fun findCharacteristic(
            gatt: BluetoothGatt,
            uuid: UUID
        ): BluetoothGattCharacteristic? =
            gatt.getService(SERVICE_UUID)?.getCharacteristic(uuid)

        /**
         * First outcome wins: later succeed or fail calls are ignored.
         */
        private fun succeed(value: String) {
            synchronized(this) {
                if (result != null || failure != null) return
                result = value
                done.countDown()
            }
        }

        // Once the unlock write has started, unexpected errors mean the outcome is unknown.
        private fun fail(error: Throwable) {
            // Rejected and transient errors keep their type; the wrapper keeps the original error
            // as its cause.
            synchronized(this) {
                if (result != null || failure != null) return
                failure = if (writeStarted && error !is RejectedUnlockException && error !is TransientUnlockException) {
                    TransientUnlockException("unlock outcome unknown after UNLK write; not retried: ${error.message}", error)
                } else {
                    error
                }
                done.countDown()
            }
        }

        /**
         * Reads the volatile fields without the monitor; succeed and fail still recheck under it.
         */
        private fun isDone(): Boolean = result != null || failure != null

        // True if any '|'-separated token is 'f' followed by digits only.
        private fun String.hasFlagToken(): Boolean =
            split('|').any { token ->
                token.length > 1 &&
                    token[0] == 'f' &&
                    token.substring(1).all { it.isDigit() }
            }

        /**
         * UNKNOWN lasts only until readFirmwareInfo or the info read sets the mode.
         */
        private enum class FirmwareMode { UNKNOWN, LEGACY, REQUIRED }
    }

    /**
     * Labels for the rejection codes in handleVerdict; the label for 8 also appears in the local
     * cooldown rejection message.
     */
    private fun Int.verdictMessage(): String =
        when (this) {
            2 -> "not-authorized"
            3 -> "bad-length"
            4 -> "no-nonce"
            5 -> "signature-reject"
            6 -> "bad-command"
            8 -> "actuator-busy/not-enqueued"
            else -> "unknown"
        }
}
