/*
 * On any broadcast it receives, prunes past programmes from NotificationDao, loads the remaining
 * saved reminders and re-registers each one's alarm with NotificationsHelper.addNotification.
 */
package com.ralnoren.android.io.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.Logger;

import java.util.ArrayList;

public class NotificationsBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
        Logger.i("Device has rebooted - do we need to re-add any alarms?");

        try {
            NotificationDao dao = new NotificationDao(context);
            dao.open();
            dao.clearPastProgrammes();
            ArrayList<NotificationItem> notifications = dao.getAllNotifications();
            // The DAO is closed before any alarm is set. If opening it or a query throws, the
            // outer catch logs the error and close is skipped.
            dao.close();

            for (NotificationItem notification : notifications) {
                try {
                    // Passing false stops addNotification from saving an item that was just read
                    // from the database. The inner try lets the remaining items still be scheduled
                    // when one fails.
                    NotificationsHelper.addNotification(context, notification, false);
                }
                catch (Exception e) {
                    Logger.e("Failed to re-add notification: ", e);
                }
            }
        }
        catch (Exception e) {
            Logger.e("Crashed when re-adding notifications ", e);
        }
	}
}
