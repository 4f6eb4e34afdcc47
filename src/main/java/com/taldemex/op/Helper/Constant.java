/*
 * Groups the ID, display name and description of two notification channels as constants.
 */
package com.taldemex.op.Helper;

public interface Constant {

    interface NotificationChannel1 {
        String ID = "channel_1";
        String NAME = "Channel 1";
        String DESCRIPTION = "Notifications from Channel 1";
    }

    interface NotificationChannel2 {
        String ID = "channel_2";
        String NAME = "Channel 2";
        String DESCRIPTION = "Notifications from Channel 2";
    }
}
