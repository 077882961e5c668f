// Stand-in for Expo's async function components: the body's value resolves the promise and a
// throw rejects it; a body whose last parameter is a Promise settles that promise itself.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.AnyType

class AsyncFunctionComponent(
  val name: String,
  private val desiredArgsTypes: Array<AnyType>,
  private val body: (Array<Any?>) -> Any?,
) {
  /**
   * Runs the body at once on the calling thread, whereas Expo sends async functions to a
   * background queue.
   */
  fun call(args: Array<out Any?>, promise: Promise) {
    val takesPromise = desiredArgsTypes.lastOrNull()?.isPromise == true
    try {
      val jsTypes = if (takesPromise) desiredArgsTypes.copyOfRange(0, desiredArgsTypes.size - 1) else desiredArgsTypes
      val converted = AnyType.convertArgs(name, jsTypes, args)
      val result = body(if (takesPromise) converted + promise else converted)
      if (!takesPromise) promise.resolve(result.takeUnless { it is Unit })
    } catch (e: Exception) {
      promise.reject(e as? CodedException ?: CodedException(e.message, e))
    }
  }
}
