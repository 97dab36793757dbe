// Stand-in for OneSignal 4.x OSNotificationAction. Not the real library: opening the
// notification itself is the only action, so there is no action button id.
package com.onesignal;

public class OSNotificationAction {

    /**
     * The library also has ActionTaken, for action buttons; this stub has Opened only.
     */
    public enum ActionType {
        Opened
    }

    OSNotificationAction() {
    }

    public ActionType getType() {
        return ActionType.Opened;
    }

    /** The tapped action button's id; null, as only the notification itself can be opened. */
    public String getActionId() {
        return null;
    }
}
