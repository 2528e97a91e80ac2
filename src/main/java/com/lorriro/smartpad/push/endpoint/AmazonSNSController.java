/*
 * Uses Amazon SNS to give this device a platform endpoint and subscribe it to a gateway topic.
 * createEndPoint lists the application's endpoints and reuses the first one whose Token attribute
 * equals the device token; if none matches, it creates a new one. Either way the endpoint ARN is
 * kept in mEndpointArn. subscribe subscribes that ARN to the topic and saves the subscription ARN
 * through AmazonSNSStorage. unsubscribe later reads that value back, cancels the subscription and
 * clears it. Each call builds a new client from the credentials in the settings.
 */
package com.lorriro.smartpad.push.endpoint;

import android.content.Context;
import android.support.annotation.NonNull;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.Endpoint;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationRequest;
import com.amazonaws.services.sns.model.ListEndpointsByPlatformApplicationResult;
import com.amazonaws.services.sns.model.SetTopicAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.lorriro.smartpad.library.R;
import com.lorriro.smartpad.push.PushNotificationInitData;
import com.lorriro.smartpad.push.topic.SubscribeController;

import java.util.List;

public class AmazonSNSController implements EndPointCreator, SubscribeController {

    private static final String DISPLAY_NAME_ATTRIBUTE = "DisplayName";
    private static final String ENDPOINT_ATTRIBUTE_TOKEN = "Token";
    private static final String TAG = "AmazonSNSEndPointCreator";
    private final Context mContext;
    private final AmazonSNSStorage mAmazonSNSStorage;
    /**
     * Links createEndPoint to subscribe. It stays null until createEndPoint runs on this same
     * instance and is not saved anywhere else, so subscribe must follow createEndPoint on the same
     * object.
     */
    private String mEndpointArn;

    public AmazonSNSController(Context context) {
        mContext = context;
        mAmazonSNSStorage = new AmazonSNSStorage(context);
    }

    @Override
    public void createEndPoint(PushNotificationInitData data) {
        AmazonSNSClient client = getAmazonSNSClient(data);
        boolean needToCreateEndpoint = isNeedToCreateEndpoint(data, client);
        if (needToCreateEndpoint) {
            createNewEndPoint(data, client);
        }
    }

    // Reuses an existing endpoint registered with the same token, if any
    private boolean isNeedToCreateEndpoint(PushNotificationInitData data, AmazonSNSClient client) {
        ListEndpointsByPlatformApplicationRequest listEndpointsRequest = new ListEndpointsByPlatformApplicationRequest();
        listEndpointsRequest.setPlatformApplicationArn(data.getApplicationARN());
        ListEndpointsByPlatformApplicationResult listEndpointsResult = client.listEndpointsByPlatformApplication(listEndpointsRequest);

        List<Endpoint> endpoints = listEndpointsResult.getEndpoints();
        for (Endpoint endpoint : endpoints) {
            String token = endpoint.getAttributes().get(ENDPOINT_ATTRIBUTE_TOKEN);

            // The match uses exact string equality, and the first matching endpoint ends the
            // search.
            if (token.equals(data.getToken())) {
                mEndpointArn = endpoint.getEndpointArn();
                return false;
            }
        }
        return true;
    }

    private void createNewEndPoint(PushNotificationInitData data, AmazonSNSClient client) {
        CreatePlatformEndpointRequest endpointRequest = new CreatePlatformEndpointRequest();
        // Custom user data is sent empty. The token and the platform application ARN identify the
        // device.
        endpointRequest.setCustomUserData("");
        endpointRequest.setToken(data.getToken());
        endpointRequest.setPlatformApplicationArn(data.getApplicationARN());

        CreatePlatformEndpointResult result = client.createPlatformEndpoint(endpointRequest);
        mEndpointArn = result.getEndpointArn();
    }

    @NonNull
    private AmazonSNSClient getAmazonSNSClient(PushNotificationInitData data) {
        AWSCredentials awsCredentials = new BasicAWSCredentials(data.getAccessKey(), data.getSecurityKey());
        AmazonSNSClient client = new AmazonSNSClient(awsCredentials);
        // The service URL comes from a string resource and replaces the client's default endpoint.
        client.setEndpoint(mContext.getString(R.string.push_notification_sns_endpoint));
        return client;
    }

    @Override
    public void subscribe(PushNotificationInitData data) {
        AmazonSNSClient client = createClient(data);
        // The subscription joins the topic ARN, the configured protocol and the endpoint ARN left
        // by createEndPoint.
        SubscribeRequest subscribeRequest = new SubscribeRequest(
                data.getTopicARN(),
                data.getProtocol(), mEndpointArn);
        SubscribeResult subscribeResult = client.subscribe(subscribeRequest);
        // Only the latest subscription ARN is kept. Subscribing again overwrites it, so
        // unsubscribe can cancel only the most recent subscription.
        saveSubscribeARN(subscribeResult.getSubscriptionArn());
    }

    private void saveSubscribeARN(String subscriptionArn) {
        mAmazonSNSStorage.setAmazonSNSSubscription(subscriptionArn);
    }


    @Override
    public void unsubscribe(PushNotificationInitData data) {
        AmazonSNSClient client = createClient(data);
        // The ARN comes from preferences rather than a field, so unsubscribe works on a new
        // instance or after the process has restarted.
        String subscriptionARN = mAmazonSNSStorage.getAmazonSNSSubscription();
        UnsubscribeRequest request = new UnsubscribeRequest(subscriptionARN);
        client.unsubscribe(request);
        // Storing null clears the saved value, so getAmazonSNSSubscription returns null until the
        // next subscribe.
        saveSubscribeARN(null);
    }

    // Builds a client and sets the topic display name
    private AmazonSNSClient createClient(PushNotificationInitData data) {
        AmazonSNSClient client = getAmazonSNSClient(data);
        SetTopicAttributesRequest setTopicAttributesRequest = new SetTopicAttributesRequest();
        setTopicAttributesRequest.setTopicArn(data.getTopicARN());
        setTopicAttributesRequest.setAttributeName(DISPLAY_NAME_ATTRIBUTE);
        setTopicAttributesRequest.setAttributeValue(data.getTopicName());
        client.setTopicAttributes(setTopicAttributesRequest);
        return client;
    }

}
