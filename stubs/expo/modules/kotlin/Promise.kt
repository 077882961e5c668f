// Stand-in for Expo's Promise: an async function's result, settled once.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/**
 * Only these two members exist here, while Expo's Promise also rejects with a code, a message and
 * a cause.
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
