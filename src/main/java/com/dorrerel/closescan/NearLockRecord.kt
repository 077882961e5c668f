package com.dorrerel.closescan

import e8.a_2
import e8.e_2

/** One matchable lock: BLE advertised name, display name and module id. */
class NearLockRecord : e_2 {
  @a_2
  val bleName: String = ""

  @a_2
  val displayName: String = ""

  @a_2
  val moduleId: String = ""
}
