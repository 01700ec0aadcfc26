/*
 * Builds per-deal live data that emits a close proposal from the SignalR close-proposals feed
 * paired with the instrument's current spot carrying the same currentSpotId. The repository caches
 * one CloseDealArgsLiveData per optionDealId. While bound to the service, that live data
 * subscribes to the deal's feed and adds both the proposal and the spot sources. Items without a
 * partner wait in sets, touched only on the executor, until the matching one arrives and the pair
 * is posted. On disconnect both sources are removed and the subscription dropped.
 */
package com.tallerel.easytradegame.domain.deal

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.data.models.CloseProposal
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.domain.LiveDataMapRepository
import com.tallerel.easytradegame.domain.SignalRLiveData
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import java.util.concurrent.Executor

class CloseDealArgsRepository(
    private val currentSpotsRepository: CurrentSpotsRepository,
    private val context: Context,
    private val executor: Executor
) : LiveDataMapRepository<OptionDeal, Pair<CloseProposal, CurrentSpot>?>() {

    /**
     * A deal's fields change with every positions update, so entries are kept per optionDealId.
     */
    override fun mapKey(key: OptionDeal) = key.optionDealId

    /**
     * The instance is built from the first OptionDeal seen for an id, and later deals with that id
     * reuse it, so the instrumentSymbol used for the spot source is fixed at creation.
     */
    override fun newLiveData(key: OptionDeal) =
        CloseDealArgsLiveData(key.optionDealId, currentSpotsRepository[key.instrumentSymbol], context, executor)

    // Emits a close proposal together with the spot that has the same currentSpotId,
    // holding back whichever of the two arrives first.
    class CloseDealArgsLiveData(
        private val optionDealId: Long,
        private val currentSpotLiveData: LiveData<CurrentSpot>,
        context: Context,
        private val executor: Executor
    ) : SignalRLiveData<Pair<CloseProposal, CurrentSpot>?>(context) {

        // Only read or changed inside executor tasks.
        private val unmergedSpots = HashSet<CurrentSpot>()
        // Matching and removal rely on the equals and hashCode of CloseProposal and CurrentSpot,
        // so two equal items collapse into one entry.
        private val unmergedProposals = HashSet<CloseProposal>()

        // The service is subscribed to the deal before its feed live data is attached, and the
        // spot source is attached after the proposal source.
        override fun onServiceConnected(service: SignalRService) {
            with(service.closeProposalsFeed) {
                subscribe(optionDealId)
                addSource(get(optionDealId)) { onNewProposal(it) }
                addSource(currentSpotLiveData) { onNewSpot(it) }
                Log.d(this@CloseDealArgsLiveData.javaClass.simpleName, "SignalR onServiceConnected: closeProposalsFeed subscribed for deal $optionDealId")
            }
        }

        // Sources must be removed here before reconnect calls onServiceConnected again, because
        // the lambdas passed to addSource are new each time, and MediatorLiveData rejects a source
        // already added with a different observer.
        override fun onServiceDisconnected(service: SignalRService) {
            with(service.closeProposalsFeed) {
                removeSource(get(optionDealId))
                removeSource(currentSpotLiveData)
                unsubscribe(optionDealId)
                Log.d(this@CloseDealArgsLiveData.javaClass.simpleName, "SignalR onServiceDisconnected: closeProposalsFeed unsubscribed for deal $optionDealId")
            }
        }

        // Example: a proposal with currentSpotId 7 arrives while unmergedSpots holds spot 7; the
        // spot is removed and the pair posted. Otherwise the proposal waits until onNewSpot sees
        // spot 7. postValue is used because this runs on the executor's thread, and pairs posted
        // before the main thread runs collapse into the last one.
        private fun onNewProposal(proposal: CloseProposal?) {
            if (proposal == null) return
            executor.execute {
                val spot = unmergedSpots.find { it.currentSpotId == proposal.currentSpotId }
                if (spot != null) {
                    unmergedSpots.remove(spot)
                    postValue(proposal to spot)
                } else {
                    unmergedProposals.add(proposal)
                }
            }
        }

        // Mirror of onNewProposal: a spot pairs with the waiting proposal that has the same
        // currentSpotId, or else waits in unmergedSpots.
        private fun onNewSpot(spot: CurrentSpot?) {
            if (spot == null) return
            executor.execute {
                val proposal = unmergedProposals.find { it.currentSpotId == spot.currentSpotId }
                if (proposal != null) {
                    unmergedProposals.remove(proposal)
                    postValue(proposal to spot)
                } else {
                    unmergedSpots.add(spot)
                }
            }
        }

    }

}
