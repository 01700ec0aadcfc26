/*
 * Matches Koin's definition signature and builds a new GsonConverter each time Koin invokes it;
 * the parameters are ignored.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import org.koin.core.parameter.ParameterList

internal object GsonConverterProvider : Function1<ParameterList, GsonConverter> {
    override fun invoke(params: ParameterList): GsonConverter {
        return GsonConverter()
    }
}
