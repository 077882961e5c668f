package com.dorrerel.closescan

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** One matchable lock: BLE advertised name, display name and module id. */
class NearLockRecord : Record {
  @Field
  val bleName: String = ""

  @Field
  val displayName: String = ""

  @Field
  val moduleId: String = ""
}
