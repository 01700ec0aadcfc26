/*
 * Registers the app's shared infrastructure with Koin: JSON conversion, two Google sign-in
 * clients, logging, image loading, Retrofit, several named executors, a Mustache compiler, the
 * event bus, AppsFlyer and WorkManager. Every bean is a Kind.Single with isEager false, so each
 * factory runs once, on the first request, and later requests get the same object. Beans are told
 * apart by type plus name, and the executors share the Executor type and differ only by name, so
 * callers must ask for the exact name.
 */
package com.tallerel.easytradegame

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.WorkManager
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.images.ImageManager
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.core.logging.Logger
import com.samskivert.mustache.Mustache
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.greenrobot.eventbus.EventBus
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.dsl.context.ModuleDefinition
import org.koin.dsl.definition.BeanDefinition
import org.koin.dsl.definition.Kind
import retrofit2.Retrofit

class CoreModule(val app: EasyTradeGameApp) : Function1<ModuleDefinition, Unit> {
    /**
     * Only adds definitions to the given module, and nothing is created until Koin resolves a
     * bean. With allowOverride false on each entry, a second definition of the same type and name
     * is rejected rather than replacing one here.
     */
    override fun invoke(module: ModuleDefinition) {
        // Registered under the empty name, which is the name every caller in these files uses for
        // GsonConverter.
        module.definitions.add(BeanDefinition("",
                                              GsonConverter::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> GsonConverter() }))

        // Play Games options with a server auth code for the client id in ConfigRepository.
        module.definitions.add(BeanDefinition("default",
                                              GoogleSignInClient::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = GoogleSignInClientFactory(module)))

        // Same as "default", but forces a code for a refresh token. The separate name lets both
        // clients live side by side.
        module.definitions.add(BeanDefinition("extra",
                                              GoogleSignInClient::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = GoogleSignInClientForcedFactory(module)))

        // LoggerImplFactory is passed as a value, not constructed here, so Koin calls it with the
        // request's parameter list to build the single Logger.
        module.definitions.add(BeanDefinition("",
                                              Logger::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = LoggerImplFactory))

        // ImageManager.create needs a Context, which is resolved from the container at first
        // request. A Context bean under the empty name must therefore be registered by the time
        // ImageManager is first asked for.
        module.definitions.add(BeanDefinition("",
                                              ImageManager::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ ->
            ImageManager.create(module.koinContext.instanceRegistry.resolve(InstanceRequest("",
                                                                                             Context::class,
                                                                                             null,
                                                                                             emptyParameterDefinition())) as Context)
        }))

        // The base URL comes from a string resource, so it can differ per build variant.
        module.definitions.add(BeanDefinition("",
                                              Retrofit::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = RetrofitFactory(this, module)))

        // A scheduled pool with EasyTradeGameApp.BACKGROUND_CORE_POOL_SIZE core threads.
        // bind(Executor::class) also lets it answer requests for an Executor named "background",
        // which is how the spots repository definitions get it without asking for
        // ScheduledExecutorService.
        module.definitions.add(BeanDefinition("background",
                                              ScheduledExecutorService::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> Executors.newScheduledThreadPool(EasyTradeGameApp.BACKGROUND_CORE_POOL_SIZE) }).bind(Executor::class))

        // A cached pool creates threads on demand and reuses idle ones, so concurrent HTTP work
        // does not queue behind a fixed thread count. It is also bound to Executor, under
        // "network_http".
        module.definitions.add(BeanDefinition("network_http",
                                              ExecutorService::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> Executors.newCachedThreadPool() }).bind(Executor::class))

        // A single thread apart from "network_http", so hub calls reach the hub in the order they
        // are made and work on one never occupies threads of the other.
        module.definitions.add(BeanDefinition("network_signalr",
                                              Executor::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = SingleThreadExecutorFactory))

        // Posts every task to the UI thread
        module.definitions.add(BeanDefinition("main",
                                              Executor::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ ->
            Executor {
                // Each task gets a new Handler on the main looper. post only queues the task, so
                // it runs later on the UI thread even when execute is called from the UI thread.
                Handler(
                    Looper.getMainLooper()).post(
                    it)
            }
        }))

        // A single worker thread runs storage tasks one at a time in submission order, so no two
        // of them run concurrently.
        module.definitions.add(BeanDefinition("storage",
                                              Executor::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> Executors.newSingleThreadExecutor() }))

        // MustacheCompilerProvider, like LoggerImplFactory, is given as the definition object and
        // builds the shared compiler on first request.
        module.definitions.add(BeanDefinition("",
                                              Mustache.Compiler::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = MustacheCompilerProvider))

        // EventBus.getDefault returns the process-wide default bus, so this bean and any code that
        // calls getDefault directly post to and receive from the same bus.
        module.definitions.add(BeanDefinition("",
                                              EventBus::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> EventBus.getDefault() }))

        // AppsFlyerLib.getInstance returns the library's own singleton, and the container only
        // exposes it for injection.
        module.definitions.add(BeanDefinition("",
                                              AppsFlyerLib::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> AppsFlyerLib.getInstance() }))

        // Registered under the name "awsCloudWatchWorkManager", so callers must request it by that
        // name and not by the empty name.
        module.definitions.add(BeanDefinition("awsCloudWatchWorkManager",
                                              WorkManager::class,
                                              kind = Kind.Single,
                                              isEager = false,
                                              allowOverride = false,
                                              definition = { _ -> WorkManager.getInstance() }))
    }
}

/**
 * Lets a Koin module block write coreModuleDefinition(app) to add every definition above to its
 * receiver in one call.
 */
fun ModuleDefinition.coreModuleDefinition(app: EasyTradeGameApp) = CoreModule(app)(this)
