// Stand-in for the SendBird chat SDK's User (com.sendbird.sdk:sendbird-android-sdk, not on Maven
// Central): a chat user, kept in memory by the SendBird stand-in.
package com.sendbird.android;

public class User {

    private final String userId;
    String nickname;
    String profileUrl;
    String pushToken;

    User(String userId) {
        this.userId = userId;
        this.nickname = "";
        this.profileUrl = "";
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }
}
