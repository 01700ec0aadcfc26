// Stand-in for aws-android-sdk-logs' CreateLogStreamRequest (aws-android-sdk-logs is not served on Maven Central).
package com.amazonaws.services.logs.model;

public class CreateLogStreamRequest {
    private final String logGroupName, logStreamName;

    public CreateLogStreamRequest(String logGroupName, String logStreamName) {
        this.logGroupName = logGroupName;
        this.logStreamName = logStreamName;
    }

    public String getLogGroupName() { return logGroupName; }

    public String getLogStreamName() { return logStreamName; }
}
