// Stand-in for Expo's ExpoModulesPackage: the package that brings the app's Expo modules, as
// listed by the generated ExpoModulesPackageList.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage : ReactPackage {
  fun createModules(): List<Module> =
    ExpoModulesPackageList().modulesList.map { it.getDeclaredConstructor().newInstance() }
}
