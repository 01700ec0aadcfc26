// Stand-in for the Facebook SDK's FacebookException (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has).
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
