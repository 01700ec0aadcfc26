/*
 * Mirrors the REST product set into one LiveData, derives the default product from it and caches
 * per-id LiveData that search it; products are requested once, at construction.
 */
package com.tallerel.easytradegame.domain.product

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.data.rest.RESTInterface
import java.util.concurrent.Executor

class ProductsRepository(restInterface: RESTInterface, private val executor: Executor) {

    private val productsLiveData: NullableLiveData<Set<Product>> = NullableLiveData()
    private val defaultLiveData: LiveData<Product?>
    private val liveDataMap: MutableMap<Int, LiveData<Product?>> = mutableMapOf()

    init {
        productsLiveData.addSource(restInterface.productsLiveData) { products ->
            productsLiveData.value = products
        }
        // A null set, or one with no product flagged isDefault, gives null.
        defaultLiveData = Transformations.map(productsLiveData) { it?.find { product -> product.isDefault } }
        restInterface.requestProducts()
    }

    /**
     * Only the first call per id builds and caches the LiveData; null sets are skipped and the
     * search runs on the executor, posting null when no etgProductId matches.
     */
    operator fun get(productId: Int) = liveDataMap[productId] ?: NullableLiveData<Product?>().also { newProductLiveData ->
        newProductLiveData.addSource(productsLiveData) { products ->
            products?.let {
                executor.execute {
                    newProductLiveData.postValue(products.find { product -> product.etgProductId == productId })
                }
            }
        }
        liveDataMap[productId] = newProductLiveData
    }

    fun getDefault() = defaultLiveData

    fun getAll(): LiveData<Set<Product>> = productsLiveData

}
