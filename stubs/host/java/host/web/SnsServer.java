/*
 * Stand-in for Amazon SNS, as AmazonSNSController reaches it through the AWS SDK
 * (aws-android-sdk-sns 2.2.22) once its client's endpoint is the string resource
 * push_notification_sns_endpoint. It speaks the SNS Query API: a form POST with Action=... and the
 * request's parameters, answered with the XML documents (namespace
 * http://sns.amazonaws.com/doc/2010-03-31/) the SDK's Stax unmarshallers read, or an ErrorResponse
 * (InvalidParameter 400, NotFound 404). Kept in memory: the platform endpoints of each platform
 * application (with their Token, CustomUserData and Enabled attributes), the topics' attributes and
 * the subscriptions. Platform applications and topics (made by the backend, not by the app) come
 * into being when first named. Actions: ListEndpointsByPlatformApplication (100 a page, NextToken),
 * CreatePlatformEndpoint, SetTopicAttributes, Subscribe, Unsubscribe, and the matching reads
 * GetEndpointAttributes, GetTopicAttributes, ListSubscriptionsByTopic.
 */
package host.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SnsServer extends LocalServer {

    public static final int PORT = 18084;
    public static final String NAMESPACE = "http://sns.amazonaws.com/doc/2010-03-31/";
    private static final int PAGE_SIZE = 100;
    private static final List<String> TOPIC_ATTRIBUTES = Arrays.asList("Policy", "DisplayName", "DeliveryPolicy");
    private static final List<String> PROTOCOLS = Arrays.asList("http", "https", "email", "email-json", "sms", "sqs",
            "application", "lambda");

    /** application ARN -> (endpoint ARN -> attributes) */
    private final Map<String, Map<String, Map<String, String>>> mApplications =
            new LinkedHashMap<String, Map<String, Map<String, String>>>();
    /** topic ARN -> attributes */
    private final Map<String, Map<String, String>> mTopics = new LinkedHashMap<String, Map<String, String>>();
    /** subscription ARN -> {topic ARN, protocol, endpoint} */
    private final Map<String, String[]> mSubscriptions = new LinkedHashMap<String, String[]>();
    private final List<String> mActions = new ArrayList<String>();

    public SnsServer(int port) {
        super(port);
    }

    // ---- state for tests ----

    /** Adds an endpoint as an earlier install would have left it; returns its ARN. */
    public synchronized String addEndpoint(String applicationArn, String token, String customUserData) {
        String endpointArn = applicationArn.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("Enabled", "true");
        attributes.put("CustomUserData", customUserData == null ? "" : customUserData);
        attributes.put("Token", token);
        application(applicationArn).put(endpointArn, attributes);
        return endpointArn;
    }

    /** Endpoint ARNs of the platform application, oldest first. */
    public synchronized List<String> getEndpointArns(String applicationArn) {
        Map<String, Map<String, String>> endpoints = mApplications.get(applicationArn);
        return endpoints == null ? new ArrayList<String>() : new ArrayList<String>(endpoints.keySet());
    }

    /** Attributes of an endpoint (Enabled, CustomUserData, Token), or null. */
    public synchronized Map<String, String> getEndpointAttributes(String endpointArn) {
        Map<String, String> attributes = findEndpoint(endpointArn);
        return attributes == null ? null : new LinkedHashMap<String, String>(attributes);
    }

    /** Attributes of a topic (TopicArn, DisplayName...), or null if the topic was never named. */
    public synchronized Map<String, String> getTopicAttributes(String topicArn) {
        Map<String, String> attributes = mTopics.get(topicArn);
        return attributes == null ? null : new LinkedHashMap<String, String>(attributes);
    }

    /** Subscription ARN -> subscribed endpoint, for one topic. */
    public synchronized Map<String, String> getSubscriptions(String topicArn) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String[]> e : mSubscriptions.entrySet()) {
            if (e.getValue()[0].equals(topicArn)) {
                result.put(e.getKey(), e.getValue()[2]);
            }
        }
        return result;
    }

    /** The Action of every request received, in order. */
    public synchronized List<String> getActions() {
        return new ArrayList<String>(mActions);
    }

    // ---- the Query API ----

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        // No request signature, credentials or region are checked here, unlike SNS, which rejects
        // a request that is unsigned or wrongly signed.
        Map<String, String> params = query(exchange);
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(parseForm(readBody(exchange)));
        }
        String action = params.get("Action");
        String requestId = UUID.randomUUID().toString();
        Reply reply;
        synchronized (this) {
            mActions.add(action);
            if (action == null) {
                reply = error(400, "MissingAction", "Action is missing.");
            } else if ("ListEndpointsByPlatformApplication".equals(action)) {
                reply = listEndpoints(params);
            } else if ("CreatePlatformEndpoint".equals(action)) {
                reply = createPlatformEndpoint(params);
            } else if ("GetEndpointAttributes".equals(action)) {
                reply = getEndpointAttributes(params);
            } else if ("SetTopicAttributes".equals(action)) {
                reply = setTopicAttributes(params);
            } else if ("GetTopicAttributes".equals(action)) {
                reply = getTopicAttributes(params);
            } else if ("Subscribe".equals(action)) {
                reply = subscribe(params);
            } else if ("Unsubscribe".equals(action)) {
                reply = unsubscribe(params);
            } else if ("ListSubscriptionsByTopic".equals(action)) {
                reply = listSubscriptionsByTopic(params);
            } else {
                reply = error(400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
            }
        }
        String xml;
        if (reply.mErrorCode != null) {
            xml = "<ErrorResponse xmlns=\"" + NAMESPACE + "\">\n  <Error>\n    <Type>Sender</Type>\n"
                    + "    <Code>" + reply.mErrorCode + "</Code>\n    <Message>" + escapeXml(reply.mBody)
                    + "</Message>\n  </Error>\n  <RequestId>" + requestId + "</RequestId>\n</ErrorResponse>\n";
        } else {
            xml = "<" + action + "Response xmlns=\"" + NAMESPACE + "\">\n"
                    + (reply.mBody == null ? "" : "  <" + action + "Result>\n" + reply.mBody + "  </" + action + "Result>\n")
                    + "  <ResponseMetadata>\n    <RequestId>" + requestId + "</RequestId>\n  </ResponseMetadata>\n"
                    + "</" + action + "Response>\n";
        }
        send(exchange, reply.mStatus, "text/xml", xml);
    }

    private Reply listEndpoints(Map<String, String> params) {
        String applicationArn = params.get("PlatformApplicationArn");
        if (!isApplicationArn(applicationArn)) {
            return error(400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn");
        }
        List<Map.Entry<String, Map<String, String>>> endpoints =
                new ArrayList<Map.Entry<String, Map<String, String>>>(application(applicationArn).entrySet());
        int from = 0;
        String nextToken = params.get("NextToken");
        if (nextToken != null) {
            try {
                // NextToken is read as the plain index of the first endpoint to list, and the next
                // page's token is that index as a number, unlike SNS, whose tokens are opaque
                // strings.
                from = Integer.parseInt(nextToken);
            } catch (NumberFormatException e) {
                return error(400, "InvalidParameter", "Invalid parameter: NextToken");
            }
        }
        int to = Math.min(endpoints.size(), from + PAGE_SIZE);
        StringBuilder body = new StringBuilder("    <Endpoints>\n");
        for (int i = from; i < to; i++) {
            body.append("      <member>\n        <EndpointArn>").append(escapeXml(endpoints.get(i).getKey()))
                    .append("</EndpointArn>\n").append(attributesXml(endpoints.get(i).getValue(), "        "))
                    .append("      </member>\n");
        }
        body.append("    </Endpoints>\n");
        if (to < endpoints.size()) {
            body.append("    <NextToken>").append(to).append("</NextToken>\n");
        }
        return ok(body.toString());
    }

    private Reply createPlatformEndpoint(Map<String, String> params) {
        String applicationArn = params.get("PlatformApplicationArn");
        String token = params.get("Token");
        if (!isApplicationArn(applicationArn)) {
            return error(400, "InvalidParameter", "Invalid parameter: PlatformApplicationArn");
        }
        if (token == null || token.isEmpty()) {
            return error(400, "InvalidParameter", "Invalid parameter: Token Reason: must not be empty");
        }
        String customUserData = params.containsKey("CustomUserData") ? params.get("CustomUserData") : "";
        Map<String, String> requested = entries(params, "Attributes");
        // As SNS does: the same token again with the same data returns the existing endpoint.
        for (Map.Entry<String, Map<String, String>> e : application(applicationArn).entrySet()) {
            Map<String, String> attributes = e.getValue();
            if (token.equals(attributes.get("Token"))) {
                boolean same = customUserData.equals(attributes.get("CustomUserData"));
                for (Map.Entry<String, String> r : requested.entrySet()) {
                    same &= r.getValue().equals(attributes.get(r.getKey()));
                }
                if (!same) {
                    return error(400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint "
                            + e.getKey() + " already exists with the same Token, but different attributes.");
                }
                return ok("    <EndpointArn>" + escapeXml(e.getKey()) + "</EndpointArn>\n");
            }
        }
        String endpointArn = addEndpoint(applicationArn, token, customUserData);
        findEndpoint(endpointArn).putAll(requested);
        return ok("    <EndpointArn>" + escapeXml(endpointArn) + "</EndpointArn>\n");
    }

    private Reply getEndpointAttributes(Map<String, String> params) {
        Map<String, String> attributes = findEndpoint(params.get("EndpointArn"));
        if (attributes == null) {
            return error(404, "NotFound", "Endpoint does not exist");
        }
        return ok(attributesXml(attributes, "    "));
    }

    private Reply setTopicAttributes(Map<String, String> params) {
        String topicArn = params.get("TopicArn");
        String name = params.get("AttributeName");
        if (!isTopicArn(topicArn)) {
            return error(400, "InvalidParameter", "Invalid parameter: TopicArn");
        }
        if (!TOPIC_ATTRIBUTES.contains(name)) {
            return error(400, "InvalidParameter", "Invalid parameter: AttributeName");
        }
        String value = params.get("AttributeValue");
        // topic(topicArn) below creates a topic that was never named, unlike SNS, which answers
        // NotFound when the topic does not exist.
        if (value == null) {
            topic(topicArn).remove(name);
        } else {
            topic(topicArn).put(name, value);
        }
        return ok(null);
    }

    private Reply getTopicAttributes(Map<String, String> params) {
        String topicArn = params.get("TopicArn");
        if (!mTopics.containsKey(topicArn)) {
            return error(404, "NotFound", "Topic does not exist");
        }
        Map<String, String> attributes = new LinkedHashMap<String, String>(mTopics.get(topicArn));
        // Only SubscriptionsConfirmed is added here, counting every subscription of the topic. SNS
        // also returns other counts, such as SubscriptionsPending and SubscriptionsDeleted.
        attributes.put("SubscriptionsConfirmed", String.valueOf(getSubscriptions(topicArn).size()));
        return ok(attributesXml(attributes, "    "));
    }

    private Reply subscribe(Map<String, String> params) {
        String topicArn = params.get("TopicArn");
        String protocol = params.get("Protocol");
        String endpoint = params.get("Endpoint");
        if (!isTopicArn(topicArn)) {
            return error(400, "InvalidParameter", "Invalid parameter: TopicArn");
        }
        if (!PROTOCOLS.contains(protocol)) {
            return error(400, "InvalidParameter", "Invalid parameter: Does not support this protocol string: " + protocol);
        }
        if (endpoint == null || endpoint.isEmpty()) {
            return error(400, "InvalidParameter", "Invalid parameter: Endpoint");
        }
        if ("application".equals(protocol) && findEndpoint(endpoint) == null) {
            return error(400, "InvalidParameter", "Invalid parameter: Endpoint Reason: no endpoint found for the target arn specified");
        }
        // This call creates the topic if it does not exist yet, unlike SNS, which refuses a
        // Subscribe to a topic that does not exist.
        topic(topicArn);
        for (Map.Entry<String, String[]> e : mSubscriptions.entrySet()) {
            String[] s = e.getValue();
            if (s[0].equals(topicArn) && s[1].equals(protocol) && s[2].equals(endpoint)) {
                return ok("    <SubscriptionArn>" + escapeXml(e.getKey()) + "</SubscriptionArn>\n");
            }
        }
        String subscriptionArn = topicArn + ":" + UUID.randomUUID();
        // The subscription is stored as active at once for every protocol, and its ARN is
        // returned. SNS instead holds http, https and email subscriptions as pending until they
        // are confirmed.
        mSubscriptions.put(subscriptionArn, new String[] {topicArn, protocol, endpoint});
        return ok("    <SubscriptionArn>" + escapeXml(subscriptionArn) + "</SubscriptionArn>\n");
    }

    private Reply unsubscribe(Map<String, String> params) {
        String subscriptionArn = params.get("SubscriptionArn");
        if (subscriptionArn == null || subscriptionArn.isEmpty()) {
            return error(400, "InvalidParameter", "Invalid parameter: SubscriptionArn");
        }
        if (mSubscriptions.remove(subscriptionArn) == null) {
            return error(404, "NotFound", "Subscription does not exist");
        }
        return ok(null);
    }

    private Reply listSubscriptionsByTopic(Map<String, String> params) {
        String topicArn = params.get("TopicArn");
        if (!mTopics.containsKey(topicArn)) {
            return error(404, "NotFound", "Topic does not exist");
        }
        // All of the topic's subscriptions go into one reply with no NextToken, unlike SNS, which
        // splits this list into pages.
        StringBuilder body = new StringBuilder("    <Subscriptions>\n");
        for (Map.Entry<String, String[]> e : mSubscriptions.entrySet()) {
            String[] s = e.getValue();
            if (s[0].equals(topicArn)) {
                body.append("      <member>\n        <TopicArn>").append(escapeXml(s[0]))
                        .append("</TopicArn>\n        <Protocol>").append(escapeXml(s[1]))
                        .append("</Protocol>\n        <SubscriptionArn>").append(escapeXml(e.getKey()))
                        .append("</SubscriptionArn>\n        <Owner>").append(accountOf(s[0]))
                        .append("</Owner>\n        <Endpoint>").append(escapeXml(s[2]))
                        .append("</Endpoint>\n      </member>\n");
            }
        }
        body.append("    </Subscriptions>\n");
        return ok(body.toString());
    }

    // ---- helpers ----

    private Map<String, Map<String, String>> application(String applicationArn) {
        Map<String, Map<String, String>> endpoints = mApplications.get(applicationArn);
        if (endpoints == null) {
            endpoints = new LinkedHashMap<String, Map<String, String>>();
            mApplications.put(applicationArn, endpoints);
        }
        return endpoints;
    }

    private Map<String, String> topic(String topicArn) {
        Map<String, String> attributes = mTopics.get(topicArn);
        if (attributes == null) {
            attributes = new LinkedHashMap<String, String>();
            attributes.put("TopicArn", topicArn);
            attributes.put("Owner", accountOf(topicArn));
            mTopics.put(topicArn, attributes);
        }
        return attributes;
    }

    private Map<String, String> findEndpoint(String endpointArn) {
        for (Map<String, Map<String, String>> endpoints : mApplications.values()) {
            if (endpoints.containsKey(endpointArn)) {
                return endpoints.get(endpointArn);
            }
        }
        return null;
    }

    /** arn:aws:sns:REGION:ACCOUNT:app/PLATFORM/NAME */
    private static boolean isApplicationArn(String arn) {
        return arn != null && arn.startsWith("arn:aws:sns:") && arn.split(":", 6).length == 6
                && arn.split(":", 6)[5].matches("app/[^/]+/[^/]+");
    }

    /** arn:aws:sns:REGION:ACCOUNT:NAME */
    private static boolean isTopicArn(String arn) {
        return arn != null && arn.startsWith("arn:aws:sns:") && arn.split(":", -1).length == 6
                && arn.split(":", -1)[5].matches("[A-Za-z0-9_-]{1,256}");
    }

    private static String accountOf(String arn) {
        String[] parts = arn.split(":");
        return parts.length > 4 ? parts[4] : "";
    }

    /** NAME.entry.N.key / NAME.entry.N.value pairs of a request. */
    private static Map<String, String> entries(Map<String, String> params, String name) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 1; params.containsKey(name + ".entry." + i + ".key"); i++) {
            result.put(params.get(name + ".entry." + i + ".key"), params.get(name + ".entry." + i + ".value"));
        }
        return result;
    }

    private static String attributesXml(Map<String, String> attributes, String indent) {
        StringBuilder xml = new StringBuilder(indent + "<Attributes>\n");
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            xml.append(indent).append("  <entry>\n").append(indent).append("    <key>").append(escapeXml(e.getKey()))
                    .append("</key>\n").append(indent).append("    <value>").append(escapeXml(e.getValue()))
                    .append("</value>\n").append(indent).append("  </entry>\n");
        }
        return xml.append(indent).append("</Attributes>\n").toString();
    }

    private static Reply ok(String body) {
        return new Reply(200, null, body);
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, code, message);
    }

    private static final class Reply {
        final int mStatus;
        final String mErrorCode;
        final String mBody;

        Reply(int status, String errorCode, String body) {
            mStatus = status;
            mErrorCode = errorCode;
            mBody = body;
        }
    }
}
