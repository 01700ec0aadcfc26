// Stand-in for aws-android-sdk-logs' InvalidSequenceTokenException (aws-android-sdk-logs is not served on Maven Central): a service error
// that carries the sequence token the stream expects next.
package com.amazonaws.services.logs.model;

import com.amazonaws.AmazonServiceException;

public class InvalidSequenceTokenException extends AmazonServiceException {
    private String expectedSequenceToken;

    public InvalidSequenceTokenException(String message) { super(message); }

    public void setExpectedSequenceToken(String token) { expectedSequenceToken = token; }

    public String getExpectedSequenceToken() { return expectedSequenceToken; }
}
