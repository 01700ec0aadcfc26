// Stand-in for Koin 1.0's KoinContext (Koin 1.x is not served here): the started container, holding its registry.
package org.koin.core

import org.koin.core.instance.InstanceRegistry

class KoinContext {
    val instanceRegistry = InstanceRegistry()
}
