// Stand-in for Expo's ModuleDefinitionBuilder: Name, Function and AsyncFunction, the latter two in
// the arities the app's modules use; each parameter's type is kept to convert JavaScript values.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.SyncFunctionComponent
import expo.modules.kotlin.types.AnyType
import kotlin.reflect.typeOf

/**
 * Only Name, Function and AsyncFunction exist here, and the module argument is unused, whereas
 * Expo's builder also offers Constants, Events, Property and lifecycle blocks.
 */
class ModuleDefinitionBuilder(module: Module? = null) {
  private var name: String? = null
  val syncFunctions = mutableMapOf<String, SyncFunctionComponent>()
  val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  fun buildModule() = ModuleDefinitionData(checkNotNull(name) { "Module has no Name" }, syncFunctions, asyncFunctions)

  fun sync(name: String, types: Array<AnyType>, body: (Array<Any?>) -> Any?) =
    SyncFunctionComponent(name, types, body).also { syncFunctions[name] = it }

  fun async(name: String, types: Array<AnyType>, body: (Array<Any?>) -> Any?) =
    AsyncFunctionComponent(name, types, body).also { asyncFunctions[name] = it }

  fun Function(name: String, body: () -> Any?) = sync(name, arrayOf()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    sync(name, arrayOf(AnyType(typeOf<P0>()))) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = sync(
    name,
    arrayOf(AnyType(typeOf<P0>()), AnyType(typeOf<P1>()), AnyType(typeOf<P2>()), AnyType(typeOf<P3>()), AnyType(typeOf<P4>()), AnyType(typeOf<P5>())),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  fun AsyncFunction(name: String, body: () -> Any?) = async(name, arrayOf()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    async(name, arrayOf(AnyType(typeOf<P0>()))) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    async(name, arrayOf(AnyType(typeOf<P0>()), AnyType(typeOf<P1>()))) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = async(
    name,
    arrayOf(AnyType(typeOf<P0>()), AnyType(typeOf<P1>()), AnyType(typeOf<P2>()), AnyType(typeOf<P3>())),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = async(
    name,
    arrayOf(AnyType(typeOf<P0>()), AnyType(typeOf<P1>()), AnyType(typeOf<P2>()), AnyType(typeOf<P3>()), AnyType(typeOf<P4>())),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
}
