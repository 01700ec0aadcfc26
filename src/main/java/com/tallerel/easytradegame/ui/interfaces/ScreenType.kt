/*
 * Maps each screen type to the Activity class that displays it, so an Activity can be chosen from
 * the enum value.
 */
package com.tallerel.easytradegame.ui.interfaces

import android.app.Activity
import com.tallerel.easytradegame.ui.view.main.MainActivity
import com.tallerel.easytradegame.ui.view.signin.SignInActivity

enum class ScreenType(val activityClass: Class<out Activity>) {
    MAIN(MainActivity::class.java),
    SIGN_IN(SignInActivity::class.java)
}
