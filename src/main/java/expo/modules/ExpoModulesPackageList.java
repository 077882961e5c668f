/*
 * Names the module classes Expo registers for the app. getModulesList returns the four classes as
 * a fixed-size list, in the order written here.
 */
package expo.modules;

import app.closescan.CloseScanModule;
import app.wifi.WifiScanModule;
import com.dorrerel.nativeunlock.NativeUnlockModule;
import eltavex.EltaVexModule;
import expo.modules.kotlin.modules.Module;

import java.util.Arrays;
import java.util.List;

/**
 * The app's Expo modules, as Expo's autolinking generates them.
 */
public class ExpoModulesPackageList {
    public List<Class<? extends Module>> getModulesList() {
        return Arrays.<Class<? extends Module>>asList(
                WifiScanModule.class,
                CloseScanModule.class,
                EltaVexModule.class,
                NativeUnlockModule.class);
    }
}
