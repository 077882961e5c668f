// Stand-in for React Native's WritableMap (a map handed to JavaScript).
package com.facebook.react.bridge

/**
 * No members; React Native's WritableMap declares putString, putInt and the like.
 */
interface WritableMap
