// Stand-in for Expo's CodedException: the error a module hands to JavaScript.
package expo.modules.kotlin.exception

/**
 * Carries no code property, unlike Expo's CodedException, which exposes an error code.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)
