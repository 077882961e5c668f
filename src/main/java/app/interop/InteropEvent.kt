package app.interop

import R3.e_2
import com.facebook.react.bridge.WritableMap
import i3.b_2

/**
 * Event carrying an interop event name and its payload.
 */
class InteropEvent(interopEventName: String, payload: WritableMap?, width: Int, height: Int) :
  e_2(width, height) {
  private val eventName: String = interopEventName
  private val payload: WritableMap? = payload

  /**
   * Returns the name given at construction, so one class can carry any interop event name.
   */
  override fun b(): String {
    return eventName
  }

  override fun k(): WritableMap? {
    return payload
  }

  private companion object {
    init {
      b_2.b("InteropEvent")
    }
  }
}
