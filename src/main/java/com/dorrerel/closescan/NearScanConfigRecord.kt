/*
 * Holds the settings for the proximity background scan as an Expo record filled from a JS object;
 * cooldownMs and rssiThreshold can be reassigned only within the class.
 */
package com.dorrerel.closescan

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Config record for the proximity background BLE scan.
 */
class NearScanConfigRecord : Record {
  @Field
  var cooldownMs: Double = 0.0
    private set

  @Field
  var rssiThreshold: Int = 0
    private set

  @Field
  val serviceUuid: String = ""

  @Field
  val locks: List<NearLockRecord> = emptyList()

  @Field
  val title: String = ""

  @Field
  val body: String = ""

  @Field
  val action: String = ""
}
