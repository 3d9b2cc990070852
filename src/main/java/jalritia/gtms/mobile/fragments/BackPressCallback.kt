/*
 * Consumes every system back press while enabled, doing nothing but logging it.
 */
package jalritia.gtms.mobile.fragments

import androidx.activity.OnBackPressedCallback
import app.imaging.Logger2

class backPressCallback() : OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        Logger2.error("current", "current = handleOnBackPressed" )
    }

}
