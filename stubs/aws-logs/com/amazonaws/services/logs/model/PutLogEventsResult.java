// Stand-in for aws-android-sdk-logs' PutLogEventsResult (aws-android-sdk-logs is not served on Maven Central).
package com.amazonaws.services.logs.model;

public class PutLogEventsResult {
    private String nextSequenceToken;

    public PutLogEventsResult withNextSequenceToken(String token) { nextSequenceToken = token; return this; }

    public String getNextSequenceToken() { return nextSequenceToken; }
}
