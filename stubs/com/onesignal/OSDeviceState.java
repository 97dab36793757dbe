// Stand-in for OneSignal 4.x OSDeviceState. Not the real library: the device has a user id but
// never a push token, as no push service is reachable.
package com.onesignal;

public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return null;
    }
}
