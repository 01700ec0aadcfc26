// Stand-in for the Facebook SDK's Sharer (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has): the result of a finished share.
package com.facebook.share

interface Sharer {
    class Result
}
