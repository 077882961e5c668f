// Stand-in for React Native's UI event base class (events go to the renderer, which is not here).
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

/**
 * Both ids are dropped; React Native's Event keeps them for getSurfaceId and getViewTag.
 */
abstract class Event(surfaceId: Int, viewTag: Int) {
  abstract fun getEventName(): String

  protected open fun getEventData(): WritableMap? = null
}
