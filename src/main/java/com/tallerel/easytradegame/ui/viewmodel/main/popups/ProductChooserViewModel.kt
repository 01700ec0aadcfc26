/*
 * Builds the product picker's list and returns the chosen product's id when the popup closes.
 * SpotsLiveData keeps one current-spot source per product and publishes a map keyed by instrument
 * symbol. ProductsInfoLiveData merges the products, that map and the user's locks into a flat
 * list, with each category header followed by its products. Any emission from the three inputs
 * rebuilds the whole list from the latest value of each, and both custom LiveData classes attach
 * their sources only while active.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.popups

import android.app.Application

import androidx.lifecycle.LiveData

import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.models.UserStatus
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.CategoryViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductChooserItemViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductViewModel
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

class ProductChooserViewModel(application: Application,
                              productsRepository: ProductsRepository,
                              currentSpotsRepository: CurrentSpotsRepository,
                              statusRepository: StatusRepository) : PopupViewModel<Int>(application) {
    private val productsLiveData = productsRepository.getAll()
    private val spotsLiveData = SpotsLiveData(productsLiveData, currentSpotsRepository)
    val productsInfoLiveData = ProductsInfoLiveData(productsLiveData, spotsLiveData, statusRepository.locksLiveData)

    /**
     * The popup's Int result is the product's etgProductId.
     */
    fun productClicked(product: Product) {
        closePopupEventLiveData.value = Event(product.etgProductId)
    }

    /**
     * Entries arrive one at a time as each spot source emits, so the map may cover only some of
     * the products.
     */
    private class SpotsLiveData(private val productsLiveData: LiveData<Set<Product>>,
                                private val currentSpotsRepository: CurrentSpotsRepository) : NullableLiveData<Map<String, CurrentSpot>>() {
        private val spotsLiveDataSet = HashSet<LiveData<CurrentSpot>>()

        override fun onActive() {
            super.onActive()
            addSource(productsLiveData) {
                // A new product set drops every earlier spot source and starts again from an empty
                // map, so spots of removed products don't linger.
                spotsLiveDataSet.forEach { removeSource(it) }
                spotsLiveDataSet.clear()
                value = hashMapOf()
                it?.let {
                    spotsLiveDataSet += it.map { currentSpotsRepository.get(it.instrumentSymbol) }
                    spotsLiveDataSet.forEach { data ->
                        addSource(data) {
                            it?.let {
                                // The value is non-null because it was reset to an empty map
                                // before these sources were added. The map is copied so that each
                                // update publishes a new instance instead of changing one that
                                // observers already hold.
                                val map = HashMap(value!!)
                                map[it.instrumentSymbol] = it
                                value = map
                            }
                        }
                    }
                }
            }
        }

        /**
         * This mirrors onActive, which adds the sources again, so each activation has one observer
         * per source.
         */
        override fun onInactive() {
            removeSource(productsLiveData)
            spotsLiveDataSet.forEach { removeSource(it) }
            spotsLiveDataSet.clear()
            value = hashMapOf()
            super.onInactive()
        }
    }

    class ProductsInfoLiveData(
            private val productsLiveData: LiveData<Set<Product>>,
            private val spotsLiveData: LiveData<Map<String, CurrentSpot>>,
            private val locksLiveData: LiveData<UserStatus.UnlockableFeatures>) : NullableLiveData<List<ProductChooserItemViewModel>>() {
        companion object {
            /**
             * The list is reversed so that a higher index means a higher priority. In the
             * comparator POPULAR (6) goes before CRYPTOS (5), and an unlisted category gets -1
             * from indexOf, so it sorts after OTHER (0).
             */
            private val categoriesReversedOrder = listOf("POPULAR", "CRYPTOS", "FOREX", "COMMODITIES", "METALS", "INDICES", "OTHER").reversed()
        }

        override fun onActive() {
            super.onActive()
            addSource(productsLiveData) {
                // Whichever input changes, the other two are read from their current values, which
                // stay null until those inputs first emit.
                value = generateInfoList(it, spotsLiveData.value, locksLiveData.value)
            }
            addSource(spotsLiveData) {
                value = generateInfoList(productsLiveData.value, it, locksLiveData.value)
            }
            addSource(locksLiveData) {
                value = generateInfoList(productsLiveData.value, spotsLiveData.value, it)
            }
        }

        override fun onInactive() {
            removeSource(locksLiveData)
            removeSource(spotsLiveData)
            removeSource(productsLiveData)
            super.onInactive()
        }

        /**
         * Returns null while products are unknown. Missing spots only leave spot null in each
         * item, and missing locks leave every product locked.
         */
        private fun generateInfoList(products: Set<Product>?,
                                     spots: Map<String, CurrentSpot>?,
                                     locks: UserStatus.UnlockableFeatures?) = products?.let { sortProducts(products) }?.let { productsInfo ->
            ArrayList<ProductChooserItemViewModel>().apply {
                productsInfo.keys.forEach {
                    // Only the header text is lowercased; the item keeps the category key exactly
                    // as the product gives it.
                    val transformedCategory = it.toLowerCase()
                    add(CategoryViewModel(transformedCategory))
                    addAll(productsInfo.getValue(it).map { product ->
                        val spot = spots?.get(product.instrumentSymbol)
                        var isLocked = true

                        // Unlocked only when the known locked ids don't contain this product
                        if (locks?.lockedProductIds?.any { product.etgProductId == it } == false) {
                            isLocked = false
                        }
                        ProductViewModel(product = product, spot = spot, isLocked = isLocked, category = it)
                    })
                }
            }
        }

        // Categories ordered by their position in the list above (unknown ones by name), products by sort key
        private fun sortProducts(products: Set<Product>) = hashMapOf<String, MutableSet<Product>>().toSortedMap(
                Comparator { o1, o2 -> categoriesReversedOrder.indexOf(o2).compareTo(categoriesReversedOrder.indexOf(o1)).takeIf { it != 0 } ?: o1.compareTo(o2) })
                .apply {
                    // A product listed under several categories is added to each one, so it
                    // appears once per category, and a category with no products never gets an
                    // entry.
                    products.map {
                        it.productCategories.map { category ->
                            var set = get(category)
                            if (set == null) {
                                // Products within a category are ordered by sortKey, then by id.
                                set = sortedSetOf(compareBy<Product>({ it.sortKey }, { it.etgProductId }))
                                put(category, set)
                            }
                            set.add(it)
                        }
                    }
                }
    }
}
