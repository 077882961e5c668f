// Stand-in for Expo's ReactHost factory. The real host runs JavaScript; this one creates each Expo
// module of the packages once, gives it its AppContext, and lets a caller call the modules'
// functions by name, as the JavaScript side does.
package expo.modules

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture

object ExpoReactHostFactory {
  /**
   * The host built here never loads or runs a JavaScript bundle, unlike Expo's factory, whose host
   * starts React Native with these packages.
   */
  @JvmStatic
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost =
    ExpoReactHost(AppContext(context.applicationContext), packages)

  private class ExpoReactHost(
    private val appContext: AppContext,
    packages: List<ReactPackage>,
  ) : ReactHost {
    // Only ExpoModulesPackage entries are used here, and every other React package in the list is
    // dropped, whereas the real host registers all of them.
    private val modules: Map<String, ModuleDefinitionData> =
      packages.filterIsInstance<ExpoModulesPackage>()
        .flatMap { it.createModules() }
        .map { module -> module.appContext = appContext; module.definition() }
        .associateBy { it.name }

    override fun onHostResume(activity: Activity?) {
      appContext.currentActivity = activity as? ReactActivity
    }

    override fun onHostPause(activity: Activity?) {
      if (appContext.currentActivity === activity) appContext.currentActivity = null
    }

    private fun module(name: String) =
      modules[name] ?: throw CodedException("Cannot find native module '$name'")

    override fun callFunction(module: String, function: String, vararg args: Any?): Any? {
      val component = module(module).syncFunctions[function]
        ?: throw CodedException("Function '$module.$function' not found")
      return component.call(args)
    }

    override fun callAsyncFunction(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
      val component = module(module).asyncFunctions[function]
        ?: throw CodedException("Async function '$module.$function' not found")
      val promise = FuturePromise()
      component.call(args, promise)
      return promise
    }
  }

  private class FuturePromise : CompletableFuture<Any?>(), Promise {
    override fun resolve(value: Any?) {
      complete(value)
    }

    override fun reject(exception: CodedException) {
      completeExceptionally(exception)
    }
  }
}
