// Stand-in for aws-android-sdk-logs' PutLogEventsRequest (aws-android-sdk-logs is not served on Maven Central).
// The events are copied, as a caller may pass a view of a longer list.
package com.amazonaws.services.logs.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PutLogEventsRequest {
    private String logGroupName, logStreamName, sequenceToken;
    private List<InputLogEvent> logEvents = new ArrayList<>();

    public PutLogEventsRequest withLogGroupName(String logGroupName) { this.logGroupName = logGroupName; return this; }

    public PutLogEventsRequest withLogStreamName(String logStreamName) { this.logStreamName = logStreamName; return this; }

    public PutLogEventsRequest withLogEvents(Collection<InputLogEvent> logEvents) { this.logEvents = new ArrayList<>(logEvents); return this; }

    public void setSequenceToken(String sequenceToken) { this.sequenceToken = sequenceToken; }

    public String getSequenceToken() { return sequenceToken; }

    public String getLogGroupName() { return logGroupName; }

    public String getLogStreamName() { return logStreamName; }

    public List<InputLogEvent> getLogEvents() { return logEvents; }
}
