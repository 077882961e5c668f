// Stand-in for Expo's SyncFunctionComponent: converts the JavaScript arguments to the declared
// types, runs the body and returns its value (Unit as null); any failure is a CodedException.
package expo.modules.kotlin.functions

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.types.AnyType

class SyncFunctionComponent(
  val name: String,
  private val desiredArgsTypes: Array<AnyType>,
  private val body: (Array<Any?>) -> Any?,
) {
  fun call(args: Array<out Any?>): Any? {
    val result = try {
      body(AnyType.convertArgs(name, desiredArgsTypes, args))
    } catch (e: CodedException) {
      throw e
    } catch (e: Exception) {
      throw CodedException(e.message, e)
    }
    return result.takeUnless { it is Unit }
  }
}
