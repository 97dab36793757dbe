// Stand-in for OneSignal 4.x OSNotificationReceivedEvent. Not the real library: complete()
// decides what is shown (null shows nothing); an event never completed shows its notification.
package com.onesignal;

public class OSNotificationReceivedEvent {

    private final OSNotification notification;
    private boolean completed;
    private OSNotification result;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public synchronized void complete(OSNotification notification) {
        if (completed) {
            return;
        }
        completed = true;
        result = notification;
    }

    /**
     * Here an event not completed when its handler returns is settled at once; the library instead
     * waits for complete() for a time, about 25 seconds, before showing it anyway.
     */
    synchronized OSNotification outcome() {
        return completed ? result : notification;
    }
}
