/*
 * Launcher screen that inherits its behaviour from AbstractSignInActivity and shows the
 * activity_launcher layout.
 */
package com.tallerel.easytradegame.ui.view.launcher

import android.os.Bundle
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.view.AbstractSignInActivity
import com.tallerel.easytradegame.ui.viewmodel.launcher.LauncherViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class LauncherActivity : AbstractSignInActivity() {

    /**
     * Overrides the base class's model so the inherited logic works with a LauncherViewModel
     * obtained through Koin.
     */
    override val model: LauncherViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
    }
}
