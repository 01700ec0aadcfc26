/*
 * Shows the popup for a closed deal that can be collected or shared for a gift. The view model,
 * built lazily from the OptionDeal in the arguments, emits share events through two LiveData
 * streams. The fragment observes these and either starts a share intent or opens the Facebook
 * ShareDialog. onCreate creates the CallbackManager and registers the dialog callback, and
 * onActivityResult forwards results to that manager, so a successful share reaches
 * model.returnedFromFB.
 */
package com.tallerel.easytradegame.ui.view.main.popups

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.widget.ShareDialog
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.main.popups.PositiveDealClosedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class PositiveDealClosedFragment : PopupFragment<Any>() {

	companion object {
		private const val KEY_CLOSED_DEAL = "closed_deal"

		fun newFragment(closedDeal: OptionDeal): PositiveDealClosedFragment {
			return PositiveDealClosedFragment().apply {
				arguments = Bundle().apply {
					putParcelable(KEY_CLOSED_DEAL, closedDeal)
				}
			}
		}
	}


	/**
	 * Throws on first access if the fragment was not built by newFragment, because arguments is
	 * then null.
	 */
	override val model: PositiveDealClosedViewModel by viewModel {
		parametersOf(arguments!!.get(KEY_CLOSED_DEAL) as OptionDeal)
	}

	private lateinit var callbackManager: CallbackManager
	private lateinit var shareDialog: ShareDialog

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Created in onCreate, so the callback is registered before the LiveData observers set up
		// in onActivityCreated can show the dialog. onActivityResult relies on this lateinit being
		// initialised.
		callbackManager = CallbackManager.Factory.create()
		shareDialog = ShareDialog(this)
		shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
			override fun onSuccess(result: Sharer.Result?) {
				model.returnedFromFB()
			}
			// Cancelled or failed shares are ignored, so the model only hears about successful
			// ones.
			override fun onCancel() { }
			override fun onError(error: FacebookException?) { }
		})
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_positive_deal_closed, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Buttons.
		requireView().findViewById<LinearLayout>(R.id.llCollect).setOnClickListener {
			model.collectClicked()
		}
		requireView().findViewById<LinearLayout>(R.id.llShare).setOnClickListener { model.shareClicked() }
		// The model gets the context of the llShare view, and the resulting share content comes
		// back through shareToFBLiveData.
		requireView().findViewById<LinearLayout>(R.id.llShareViaFB).setOnClickListener { model.shareToFBClicked(requireView().findViewById<LinearLayout>(R.id.llShare).context) }

		// TextViews.
		requireView().findViewById<TextView>(R.id.tvRisk).showText(mapOf("value" to getString(R.string.precision_risk, model.risk)))
		// Both share options show the same gift amount.
		requireView().findViewById<TextView>(R.id.tvShare).showText(mapOf("value" to getString(R.string.precision_gift, model.gift)))
		requireView().findViewById<TextView>(R.id.tvShareViaFB).showText(mapOf("value" to getString(R.string.precision_gift, model.gift)))
		requireView().findViewById<TextView>(R.id.tvPayout).showText(mapOf("value" to getString(R.string.precision_payout, model.payout)))
		requireView().findViewById<TextView>(R.id.tvCollect).showText(mapOf("value" to getString(R.string.precision_payout, model.payout)))
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// LiveData.
		model.shareEventLiveData.observe(this, Observer(this::share))
		// Observed with the fragment as lifecycle owner, so events stop arriving once it is
		// destroyed.
		model.shareToFBLiveData.observe(this, Observer(this::shareToFB))
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Without forwarding the result to callbackManager, the registered FacebookCallback would
		// never be invoked.
		super.onActivityResult(requestCode, resultCode, data)

		// Forward the result to the Facebook share callback.
		callbackManager.onActivityResult(requestCode, resultCode, data)
	}

	private fun share(event: Event<Intent?>?) {
		// Nothing starts if the event is null, its content was already handled, or the intent is
		// null.
		event?.getContentIfNotHandled()?.let { startActivity(it) }
	}

	private fun shareToFB(event: Event<ShareContent<*, *>>?) {
		val shareContent = event?.getContentIfNotHandled() ?: return

		// If the dialog cannot show this content, the event is still consumed and nothing happens.
		if (shareDialog.canShow(shareContent)) {
			shareDialog.show(shareContent)
		}
	}
}
