// Stand-in for Expo's module machinery: a module describes itself with the ModuleDefinition
// builder, and the host calls its functions by name.
package expo.modules.kotlin.modules

import androidx.tracing.Trace
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData {
  Trace.beginSection("[ExpoModulesCore] ${javaClass}.ModuleDefinition")
  try {
    return ModuleDefinitionBuilder(this).apply(block).buildModule()
  } finally {
    Trace.endSection()
  }
}
