/*
 * Wraps an event name and an optional WritableMap payload in a React Native Event for the
 * dispatcher to read back; loading the class asserts the legacy architecture.
 */
package app.interop

import com.facebook.react.uimanager.events.Event
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.internal.LegacyArchitectureLogger

/**
 * Event carrying an interop event name and its payload.
 */
class InteropEvent(interopEventName: String, payload: WritableMap?, width: Int, height: Int) :
  Event(width, height) {
  private val eventName: String = interopEventName
  private val payload: WritableMap? = payload

  override fun getEventName(): String {
    return eventName
  }

  override fun getEventData(): WritableMap? {
    return payload
  }

  private companion object {
    /**
     * Runs once when the class is initialized, before any instance exists.
     */
    init {
      LegacyArchitectureLogger.assertLegacyArchitecture("InteropEvent")
    }
  }
}
