// Stand-in for aws-android-sdk-logs' InputLogEvent (aws-android-sdk-logs is not served on Maven Central): one log
// event, time in epoch milliseconds. Equal by time and message, so a repeated batch can be recognised.
package com.amazonaws.services.logs.model;

import java.util.Objects;

public class InputLogEvent {
    private Long timestamp;
    private String message;

    public InputLogEvent withTimestamp(Long timestamp) { this.timestamp = timestamp; return this; }

    public InputLogEvent withMessage(String message) { this.message = message; return this; }

    public Long getTimestamp() { return timestamp; }

    public String getMessage() { return message; }

    @Override public boolean equals(Object o) {
        return o instanceof InputLogEvent && Objects.equals(timestamp, ((InputLogEvent) o).timestamp) && Objects.equals(message, ((InputLogEvent) o).message);
    }

    @Override public int hashCode() { return Objects.hash(timestamp, message); }
}
