/*
 * Matches Koin's definition signature and hands out the process-wide default EventBus, so every
 * injection shares one bus.
 */
package com.tallerel.easytradegame

import org.greenrobot.eventbus.EventBus
import org.koin.core.parameter.ParameterList

internal object EventBusProvider : Function1<ParameterList, EventBus> {
    override fun invoke(params: ParameterList): EventBus {
        return EventBus.getDefault()
    }
}
