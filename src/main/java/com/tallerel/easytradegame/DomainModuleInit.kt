/*
 * Registers the domain repositories as Koin singleton definitions inside a module. Most
 * constructor arguments are resolved by type with get(), and executors come from the definition
 * named "background". DomainModuleInit keeps the application so it can reach the app's Koin
 * context, and domainModuleDefinition applies it to the receiving module. Each bean lambda runs
 * only when its type is first requested, so the order of the blocks does not matter.
 */
package com.tallerel.easytradegame

import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.deal.CloseDealArgsRepository
import com.tallerel.easytradegame.domain.deal.DealsRepository
import com.tallerel.easytradegame.domain.deal.OpenDealArgsRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.domain.product.ProductsRepository
import com.tallerel.easytradegame.domain.spot.AggregatedSpotsRepository
import com.tallerel.easytradegame.domain.spot.CurrentSpotsRepository
import com.tallerel.easytradegame.domain.spot.SpotsRepository
import com.tallerel.easytradegame.domain.status.StatusRepository
import org.koin.android.ext.android.inject
import org.koin.dsl.context.ModuleDefinition

/**
 * Implementing the function type lets an instance be invoked directly on a ModuleDefinition, as
 * domainModuleDefinition does.
 */
class DomainModuleInit(private val app: EasyTradeGameApp) : (ModuleDefinition) -> Unit {
    override fun invoke(module: ModuleDefinition) {
        with(module) {
            bean {
                AggregatedSpotsRepository(get(), get(), get("background"))
            }
            bean {
                CurrentSpotsRepository(get())
            }
            bean {
                // The two repositories passed here are the singletons defined just above, so they
                // share state with any other consumer.
                SpotsRepository(aggregatedSpotsRepository = get(), currentSpotsRepository = get(), executor = get("background"))
            }
            bean {
                ConfigRepository()
            }
            bean {
                OpenDealArgsRepository(get(), get(), get("background"))
            }
            bean {
                DealsRepository(get(), get("background"))
            }
            bean {
                CloseDealArgsRepository(get(), get(), get("background"))
            }
            bean {
                ProductsRepository(get(), get("background"))
            }
            bean {
                // The config repository is resolved lazily from the application's Koin context
                LocalizationRepository(get(), get(), get(), get(), app.inject<ConfigRepository>())
            }
            bean {
                StatusRepository(context = get())
            }
        }
    }
}

/**
 * Invokes the initializer on the receiver module, so its bean definitions are added to that
 * module.
 */
fun ModuleDefinition.domainModuleDefinition(app: EasyTradeGameApp) = DomainModuleInit(app)(this)
