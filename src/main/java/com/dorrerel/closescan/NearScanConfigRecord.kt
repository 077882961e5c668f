package com.dorrerel.closescan

import e8.a_2
import e8.e_2

/**
 * Config record for the proximity background BLE scan.
 */
class NearScanConfigRecord : e_2 {
  /**
   * The private setters mean only this class can change these two values.
   */
  @a_2
  var cooldownMs: Double = 0.0
    private set

  @a_2
  var rssiThreshold: Int = 0
    private set

  @a_2
  val serviceUuid: String = ""

  @a_2
  val locks: List<NearLockRecord> = emptyList()

  @a_2
  val title: String = ""

  @a_2
  val body: String = ""

  @a_2
  val action: String = ""
}
