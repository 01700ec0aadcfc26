/*
 * Lets a view model switch screens. The activity observes the view model's open-screen events and
 * replaces itself with the activity of the requested screen type. Subclasses must supply
 * baseViewModel before onCreate runs.
 */
package com.tallerel.easytradegame.ui.view

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.ui.interfaces.ScreenType
import com.tallerel.easytradegame.ui.viewmodel.BaseViewModel

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(javaClass.name, "BaseActivity onCreate handler started")

        super.onCreate(savedInstanceState)

        baseViewModel.openScreenEventLiveData.observe(this, Observer<Event<ScreenType>> { event -> openScreen(event) })
    }

    protected abstract val baseViewModel: BaseViewModel

    private fun openScreen(event:Event<ScreenType>?)
    {
        val screenType = event?.getContentIfNotHandled() ?: return
        startActivity(Intent(this, screenType.activityClass))
        // Finishing removes this screen from the back stack, so Back does not return to it.
        finish()
    }
}
