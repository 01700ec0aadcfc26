/*
 * Exposes the service's deals feed as one LiveData list and derives a LiveData for each deal id
 * from it. DealsLiveData adds the feed's LiveData as a source when the service connects and drops
 * it on disconnect. Each per-deal mediator listens to that list and, on the executor, posts the
 * deal whose id matches.
 */
package com.tallerel.easytradegame.domain.deal

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.domain.SignalRLiveData
import java.util.concurrent.Executor

class DealsRepository(
    context: Context,
    private val executor: Executor
) {

    private val dealsLiveData = DealsLiveData(context)

    private val liveDataMap = mutableMapOf<Long, LiveData<OptionDeal?>>()

    class DealsLiveData(context: Context) : SignalRLiveData<List<OptionDeal>>(context) {

        override fun onServiceConnected(service: SignalRService) {
            with(service.dealsFeed) {
                // Subscribes with a null request; disconnect removes the source first and
                // unsubscribes after, in reverse order.
                subscribe(null)
                addSource(get()) { value = it }
                Log.d(
                    javaClass.simpleName,
                    "SignalR onServiceConnected: dealsFeed subscribed"
                )
            }
        }

        override fun onServiceDisconnected(service: SignalRService) {
            with(service.dealsFeed) {
                removeSource(get())
                unsubscribe(null)
                Log.d(
                    javaClass.simpleName,
                    "SignalR onServiceDisconnected: dealsFeed unsubscribed"
                )
            }
        }

    }

    /**
     * Mediators are cached by id, so repeated calls share one instance. A null list is skipped, so
     * the last value stays. A list without the id posts null: with deals 5 and 7, get(7) gets deal
     * 7 and get(9) gets null.
     */
    operator fun get(dealId: Long): LiveData<OptionDeal?> = liveDataMap.getOrPut(dealId) {
        NullableLiveData<OptionDeal?>().also { mediator ->
            mediator.addSource(dealsLiveData) { deals ->
                if (deals != null) executor.execute {
                    // postValue, because this runs on the executor's thread, not the main thread.
                    mediator.postValue(deals.find { it.optionDealId == dealId })
                }
            }
        }
    }

    fun getAll(): LiveData<List<OptionDeal>> = dealsLiveData

}
