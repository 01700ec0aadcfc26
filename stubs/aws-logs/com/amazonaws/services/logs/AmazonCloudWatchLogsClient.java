// Stand-in for aws-android-sdk-logs' AmazonCloudWatchLogsClient (aws-android-sdk-logs is not served on Maven Central):
// an in-memory CloudWatch Logs service. Streams live in the static STREAMS map (log group -> stream name -> LogStream),
// shared by every client and open to tests. Log groups exist on first use. Puts check the stream's sequence token the
// way the service does and answer with the next one. Nothing is sent anywhere, so the credentials are never asked for.
package com.amazonaws.services.logs;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.logs.model.CreateLogStreamRequest;
import com.amazonaws.services.logs.model.DataAlreadyAcceptedException;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.InvalidSequenceTokenException;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AmazonCloudWatchLogsClient {
    /** One stream: accepted events in arrival order and the token the next put must carry (null while empty). */
    public static final class LogStream {
        public final List<InputLogEvent> events = new ArrayList<>();
        public String uploadSequenceToken;
        String lastPutToken;
        List<InputLogEvent> lastPutEvents;
    }

    public static final Map<String, Map<String, LogStream>> STREAMS = new LinkedHashMap<>();
    private static long tokenCounter;

    public AmazonCloudWatchLogsClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void createLogStream(CreateLogStreamRequest request) {
        String group = request.getLogGroupName(), name = request.getLogStreamName();
        if (group == null || group.isEmpty() || name == null || name.isEmpty() || name.contains(":") || name.contains("*"))
            throw error(new AmazonServiceException("Invalid log group or log stream name"), "InvalidParameterException");
        synchronized (STREAMS) {
            Map<String, LogStream> streams = STREAMS.computeIfAbsent(group, g -> new LinkedHashMap<>());
            if (streams.containsKey(name))
                throw error(new AmazonServiceException("The specified log stream already exists"), "ResourceAlreadyExistsException");
            streams.put(name, new LogStream());
        }
    }

    public PutLogEventsResult putLogEvents(PutLogEventsRequest request) {
        List<InputLogEvent> events = request.getLogEvents();
        synchronized (STREAMS) {
            Map<String, LogStream> streams = STREAMS.get(request.getLogGroupName());
            LogStream stream = streams == null ? null : streams.get(request.getLogStreamName());
            if (stream == null)
                throw error(new AmazonServiceException("The specified log " + (streams == null ? "group" : "stream") + " does not exist."), "ResourceNotFoundException");
            if (events.isEmpty())
                throw error(new AmazonServiceException("At least one log event is required"), "InvalidParameterException");
            // Only field presence and order are checked: unlike the service, nothing limits the
            // batch's size, event count or time span, and events too old or too new are stored
            // here instead of being reported as rejected in the result.
            for (int i = 0; i < events.size(); i++) {
                Long t = events.get(i).getTimestamp();
                if (t == null || events.get(i).getMessage() == null || (i > 0 && t < events.get(i - 1).getTimestamp()))
                    throw error(new AmazonServiceException("Log events in a single PutLogEvents request must be in chronological order"), "InvalidParameterException");
            }
            String token = request.getSequenceToken(), expected = stream.uploadSequenceToken;
            if (token == null ? expected != null : !token.equals(expected)) {
                if (stream.lastPutEvents != null && (token == null ? stream.lastPutToken == null : token.equals(stream.lastPutToken))
                        && events.equals(stream.lastPutEvents)) {
                    DataAlreadyAcceptedException e = new DataAlreadyAcceptedException("The given batch of log events has already been accepted. The next batch can be sent with sequenceToken: " + expected);
                    e.setExpectedSequenceToken(expected);
                    throw error(e, "DataAlreadyAcceptedException");
                }
                InvalidSequenceTokenException e = new InvalidSequenceTokenException("The given sequenceToken is invalid. The next expected sequenceToken is: " + expected);
                e.setExpectedSequenceToken(expected);
                throw error(e, "InvalidSequenceTokenException");
            }
            stream.events.addAll(events);
            stream.lastPutToken = token;
            stream.lastPutEvents = events;
            stream.uploadSequenceToken = String.format("%020d", ++tokenCounter);
            return new PutLogEventsResult().withNextSequenceToken(stream.uploadSequenceToken);
        }
    }

    /**
     * Unlike the SDK, which fills in the request id from the service's response, these errors
     * carry no request id.
     */
    private static AmazonServiceException error(AmazonServiceException e, String code) {
        e.setErrorCode(code);
        e.setErrorType(AmazonServiceException.ErrorType.Client);
        e.setStatusCode(400);
        e.setServiceName("AWSLogs");
        return e;
    }
}
