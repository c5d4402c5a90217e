// Stand-in for Expo's AppContext: the framework can't run here.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
