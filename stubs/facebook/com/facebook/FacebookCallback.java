// Stand-in for the Facebook SDK's FacebookCallback (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has). A Java interface, so Kotlin implementations may
// declare the parameters nullable, as the app does.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
