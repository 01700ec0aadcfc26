/*
 * Base class for popup fragments. Taps on the mask, the popup body and the close icon go to the
 * view model. A close event from the model calls onClose with its result, then asks the host
 * activity to remove the fragment.
 */
package com.tallerel.easytradegame.ui.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

abstract class PopupFragment<Result> : Fragment() {

    protected abstract val model: PopupViewModel<Result>

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.rlMask).setOnClickListener { model.maskClicked() }
        view.findViewById<View>(R.id.rlPopup).setOnClickListener { model.popupClicked() }
        view.findViewById<View>(R.id.ivClose).setOnClickListener { model.closeClicked() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        model.closePopupEventLiveData.observe(this, Observer { closePopup(it) })
    }

    private fun closePopup(event: Event<Result?>?) {
        // Only continues when handleIfNotHandled returns true, so an event already handled does
        // not close the popup again.
        if (event != null && event.handleIfNotHandled()) {
            onClose(event.content)
            (activity as PopupRequestListener).closePopup(this)
        }
    }

    protected open fun onClose(result: Result?) {}
}
