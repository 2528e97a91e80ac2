/*
 * Holds the settings one registration or unregistration needs: topic and application ARNs, device
 * token, project number, service credentials, subscription protocol and topic display name. Every
 * field starts as null and is set only through its setter. Nothing is checked, so callers must
 * fill whatever the consumers read.
 */
package com.lorriro.smartpad.push;

public class PushNotificationInitData {

    private String mTopicARN;
    private String mApplicationARN;
    /**
     * createEndPoint reads this token to match an existing endpoint or create a new one, so it
     * needs to be set before that step.
     */
    private String mToken;
    private String mProjectNumber;
    private String mAccessKey;
    private String mSecurityKey;
    private String mProtocol;
    private String mTopicName;

    public void setTopicARN(String topicARN) {
        mTopicARN = topicARN;
    }

    public void setApplicationARN(String applicationARN) {
        mApplicationARN = applicationARN;
    }

    public void setProjectNumber(String projectNumber) {
        mProjectNumber = projectNumber;
    }

    public void setAccessKey(String accessKey) {
        mAccessKey = accessKey;
    }

    public void setSecurityKey(String securityKey) {
        mSecurityKey = securityKey;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    public void setTopicName(String name) {
        mTopicName = name;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getTopicARN() {
        return mTopicARN;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationARN() {
        return mApplicationARN;
    }

    public String getProjectNumber() {
        return mProjectNumber;
    }

    public String getAccessKey() {
        return mAccessKey;
    }

    public String getSecurityKey() {
        return mSecurityKey;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getTopicName() {
        return mTopicName;
    }
}
