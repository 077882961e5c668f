/*
 * Runs one unlock attempt on the thread that starts it. requireLease must return without throwing
 * before BleUnlocker.unlock is called, and the unlock result resolves the promise.
 */
package com.dorrerel.nativeunlock

import android.content.Context

import app.ble.BleUnlocker

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal class UnlockRunnable(
  private val context: Context,
  private val promise: Promise,
  private val canonicalId: String,
  private val address: String?,
  private val commandB64: String?,
  private val timeoutMs: Double
) : Runnable {
  override fun run() {
    try {
      NativeUnlockStore.INSTANCE.requireLease(context)
      promise.resolve(BleUnlocker.unlock(context, canonicalId, address, commandB64, timeoutMs.toLong()))
    } catch (error: CodedException) {
      promise.reject(error)
    } catch (error: Exception) {
      // Other exceptions are wrapped with the original as the cause, using "unlock failed" when
      // the message is null.
      promise.reject(CodedException(error.message ?: "unlock failed", error))
    }
  }
}
