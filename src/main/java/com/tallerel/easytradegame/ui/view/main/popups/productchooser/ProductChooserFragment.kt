/*
 * Hosts the product chooser popup, a RecyclerView whose adapter is fed by the chooser view model's
 * product LiveData. The adapter is made once in onCreate, while the layout manager, list wiring
 * and observer are redone for each view in onViewCreated. Closing the popup hands the chosen
 * product id, possibly null, to the target ChartsFragment before the base close logic runs.
 */
package com.tallerel.easytradegame.ui.view.main.popups.productchooser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.main.charts.ChartsFragment
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.ChartsViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

private typealias ProductId = Int

internal class ProductChooserFragment :
    PopupFragment<ProductId>() {

    companion object {
        fun newFragment() = ProductChooserFragment()
    }

    private val productChooserModel: ProductChooserViewModel by viewModel()
    /**
     * Koin's sharedViewModel scopes this to the host activity, so other fragments of that activity
     * get the same charts model.
     */
    private val chartsModel: ChartsViewModel by sharedViewModel()
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ProductChooserAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here rather than in onCreateView so the adapter and its list outlive view
        // recreation.
        adapter = ProductChooserAdapter(productChooserModel, chartsModel)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_chooser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A layout manager serves one list, so each view gets its own
        layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = adapter

        // disable item change animations
        (requireView().findViewById<RecyclerView>(R.id.rvList).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false

        with(productChooserModel) {
            // Tied to viewLifecycleOwner so the observer goes away with the view and is not
            // doubled when the view is recreated.
            productsInfoLiveData.observe(viewLifecycleOwner, adapter::showProducts)
        }
    }

    override val model: PopupViewModel<ProductId> get() = productChooserModel

    override fun onClose(result: ProductId?) {
        // Requires the target fragment to be a ChartsFragment; it receives the result before
        // super.onClose runs.
        with(targetFragment as ChartsFragment) {
            onProductSelected(result)
        }
        super.onClose(result)
    }
}
