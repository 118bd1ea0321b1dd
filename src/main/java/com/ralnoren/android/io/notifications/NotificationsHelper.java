/*
 * Schedules, shows and cancels program reminders. showRemindersDialog lets the user pick a lead
 * time and passes the item to addNotification. addNotification sets an exact RTC_WAKEUP alarm
 * whose broadcast targets NotificationsReceiver and can save the item with NotificationDao.
 * removeNotifications cancels the alarm for each lead time the dialog can set and deletes the row.
 * displayNotification and displayFollowedSeriesNotification post notifications on one shared
 * channel, and both open LaunchActivity when tapped. Alarm request codes are hashes of title,
 * program id, start and minutes, so setting and cancelling must build the same string.
 */
package com.ralnoren.android.io.notifications;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.io.db.tables.NotificationDao;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

public class NotificationsHelper {

  /**
   * Action of every reminder alarm intent. deleteAlert builds the same action and class so that
   * its PendingIntent matches the one addNotification registered.
   */
  public static final String INTENT_URL = "com.ralnoren.android.io.notifications.PROGRAM_NOTIFICATION";

  /**
   * Extra keys that addNotification places on the alarm intent to carry the item's fields to the
   * receiver.
   */
  public static final String PARAM_MARKET = "NOTIF_MARKET";
  public static final String PARAM_PID = "NOTIF_PROGRAM_ID";
  public static final String PARAM_TYPE = "NOTIF_TYPE";
  public static final String PARAM_TITLE = "NOTIF_TITLE";
  public static final String PARAM_TIME = "NOTIF_TIME";
  public static final String PARAM_INTERVAL = "NOTIF_INTERVAL";
  public static final String PARAM_CHANNEL = "NOTIF_CHANNEL";


  /**
   * Shared by both display methods and by the channel they create on API 26 and later.
   */
  public static final String NOTIFICATION_CHANNEL = "tv24_notifications"; // The id of the channel.

  /**
   * Posts the reminder for a program. The title is shown as given, and the text is
   * notifications_subject filled with the formatted start time and then the channel. The
   * notification id is the hash of pid joined with the start, so a second reminder for the same
   * broadcast replaces the first.
   */
  public static void displayNotification(Context context,
                                         String pid,
                                         String title,
                                         long programStart,
                                         String channel) {

    Resources res = context.getResources();

    // Create notification information, format notification text
    String time = TimeHelper.format(programStart, TimeHelper.Format.ONLY_TIME);
    String subject = String.format(res.getString(R.string.notifications_subject), time, channel);

    PendingIntent contentIntent;
    String text;
    // For pid "123" the text is null and the intent carries no program extra, so tapping only
    // launches the app.
    if ((pid != null) && (pid.equals("123"))) {
      text = null;
      Intent intent = new Intent(context, LaunchActivity.class);
      // The current time as request code gives each notification its own PendingIntent. With flags
      // 0, an equal earlier one would otherwise be reused with its old extras.
      contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
    } else {
      text = subject;
      ProgramModel program = new ProgramModel();
      program.programId = pid;
      program.programStart = programStart;
      Intent intent = new Intent(context, LaunchActivity.class);
      intent.putExtra("program", program);

      contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
    }

    // Get a manager
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Channels exist only from API 26 on. Creating one with an id that already exists does not add
    // a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The user-visible name of the channel.
      CharSequence name = "TV24 Reminders";

      int importance = NotificationManager.IMPORTANCE_HIGH;

      NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
      mNotificationManager.createNotificationChannel(mChannel);
    }

    // Create the notification
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_tv)
        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(contentIntent)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setTicker(title)
        .setChannelId(NOTIFICATION_CHANNEL)
        .setWhen(programStart)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);


    // Show the notification
    mNotificationManager.notify((pid + programStart).hashCode(), builder.build());
  }

  /**
   * Posts a notification with the caller's subject and text; tapping opens LaunchActivity with a
   * ProgramModel carrying the id and start. The id is programId's hash, so a later notification
   * for the same program replaces this one. A null programId throws NullPointerException, and so
   * does a null programStart when it is unboxed for setWhen.
   */
  public static void displayFollowedSeriesNotification(Context context,
                                                       String subject,
                                                       String text,
                                                       String programId,
                                                       Long programStart) {

    ProgramModel program = new ProgramModel();
    program.programId = programId;
    program.programStart = programStart;
    Intent intent = new Intent(context, LaunchActivity.class);
    intent.putExtra("program", program);

    PendingIntent contentIntent = PendingIntent.getActivity(context,
                                                            (int)System.currentTimeMillis(),
                                                            intent, 0);

    // Get a manager
    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The user-visible name of the channel.
      CharSequence name = "TV24 Reminders";

      int importance = NotificationManager.IMPORTANCE_HIGH;

      NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL, name, importance);
      mNotificationManager.createNotificationChannel(mChannel);
    }

    // Create the notification
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                                        .setSmallIcon(R.drawable.ic_stat_tv)
                                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                        .setContentTitle(subject)
                                        .setContentText(text)
                                        .setContentIntent(contentIntent)
                                        .setTicker(subject)
                                        .setWhen(programStart)
                                        .setCategory(NotificationCompat.CATEGORY_REMINDER)
                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                                        .setChannelId(NOTIFICATION_CHANNEL)
                                        .setAutoCancel(true)
                                        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);


    // Show the notification
    mNotificationManager.notify(programId.hashCode(), builder.build());
  }

  /**
   * Registers an exact wake-up alarm whose broadcast goes to NotificationsReceiver with the item's
   * fields as extras. It writes the alarm's id and time back into the item and stores the item
   * when saveToDatabase is true.
   */
  public static void addNotification(Context context, NotificationItem notification, boolean saveToDatabase) {

    // A null or empty title or channel, or a null programId, stops here with only a warning. An
    // empty programId is let through.
    if ((notification == null) ||
        (notification.title == null) || (notification.title.equals("")) ||
        (notification.programId == null) || (notification.channel == null) || (notification.channel.equals(""))) {
      Logger.w("Can't add notification, NotificationItem incomplete");
      return;
    }

    Logger.i("Setting notification reminder");
    // Internal url handler
    Intent intent = new Intent(INTENT_URL);
    // Pass values
    intent.putExtra(NotificationsHelper.PARAM_MARKET, "SE");
    intent.putExtra(NotificationsHelper.PARAM_PID, notification.programId);
    intent.putExtra(NotificationsHelper.PARAM_TYPE, notification.type);
    intent.putExtra(NotificationsHelper.PARAM_TITLE, notification.title);
    intent.putExtra(NotificationsHelper.PARAM_TIME, notification.timeOfProgramStart);
    intent.putExtra(NotificationsHelper.PARAM_INTERVAL, notification.minutesToNotifyBeforeStart);
    intent.putExtra(NotificationsHelper.PARAM_CHANNEL, notification.channel);
    intent.setClass(context, NotificationsReceiver.class);

    // Create pending intent
    long time = notification.timeOfAlert;
    // A timeOfAlert of zero or less is derived from the start. For 15 minutes it becomes
    // timeOfProgramStart minus 15 × MIN_IN_MS.
    if (time <= 0) {
      time = notification.timeOfProgramStart - (notification.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS);
    }

    int id = notification.alertId;
    // The generated id must equal deleteAlert's hash of the same title, programId, start and
    // minutes, or removeNotifications cannot cancel it. Example: "News", "p1", 1500000 and 15 hash
    // the string "Newsp1150000015". A negative hash fails the test above on later calls and is
    // rebuilt to the same value.
    if (id <= 0) {
      id = (notification.title + notification.programId + notification.timeOfProgramStart + notification.minutesToNotifyBeforeStart).hashCode();
    }

    // Flags 0 reuse any existing PendingIntent with this id and intent. setExact then replaces the
    // alarm already set for it instead of adding another.
    PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, intent, 0);
    // create the alarm object
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a time already past fires
    // right away.
    am.setExact(AlarmManager.RTC_WAKEUP, time, contentIntent);

    // update object w/ alertId and timeOfAlert (in case we had to generate new values)
    notification.alertId   = id;
    // Set before saving, so the stored row holds the values the alarm used and a later reload
    // reuses them unchanged.
    notification.timeOfAlert = time;

    // Write to storage
    if (saveToDatabase) {
      NotificationDao dao = new NotificationDao(context);
      dao.open();
      dao.saveNotification(notification);
      dao.close();
    }

  }

  /**
   * Cancels a broadcast's reminder without knowing its lead time by trying each minutes value. It
   * then deletes the stored row and shows the removed toast, even when no alarm existed.
   */
  public static void removeNotifications(Context context, NotificationItem notification) {

    if (notification == null)
      return;

    // get the alarm object to remove it
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    // Every minutes value the dialog can set must be listed here.
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 0);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 5);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 15);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 30);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 60);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 180);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 360);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 720);
    deleteAlert(am, context, notification.title, notification.programId, notification.timeOfProgramStart, 1440);

    // Remove from database
    NotificationDao dao = new NotificationDao(context);
    dao.open();
    // Only program id and start are passed here, while the alarm ids also depend on the title.
    dao.deleteNotification(notification.programId, notification.timeOfProgramStart);
    dao.close();

    Toast.makeText(context, R.string.notifications_removed_toast, Toast.LENGTH_LONG).show();

  }

  /**
   * For a future program, offers only lead times that still lie ahead. A pick sets
   * minutesToNotifyBeforeStart, schedules and saves the reminder through addNotification, shows a
   * toast and calls reminderAddedListener with a null view.
   */
  public static void showRemindersDialog(final Context context,
                                         final NotificationItem programToBeRemindedAbout,
                                         final View.OnClickListener reminderAddedListener) {

    // Don't show if broadcast has already started
    if (programToBeRemindedAbout.timeOfProgramStart < System.currentTimeMillis()) {
      Toast.makeText(context, R.string.notifications_notpossible_toast, Toast.LENGTH_LONG).show();
      return;
    }

    // Lead times in milliseconds, from 24 hours down to 0; 86,400,000 still fits in an int.
    int[] notificationTimes = new int[] { 1000 * 60 * 60 * 24, 1000 * 60 * 60 * 12, 1000 * 60 * 60 * 6, 1000 * 60 * 60 * 3, 1000 * 60 * 60, 1000 * 60 * 30, 1000 * 60 * 15, 1000 * 60 * 5, 0 };

    // Only offer reminder times that are still ahead of the program start
    int amounOfParams = 0;
    // Counts the lead times smaller than the time left. Example: 20 minutes left exceeds 15 min, 5
    // min and 0, so the count is 3.
    for (int i = 0; i < notificationTimes.length; i++) {
      if ((programToBeRemindedAbout.timeOfProgramStart - System.currentTimeMillis()) > notificationTimes[i]) {
        amounOfParams++;
      }
    }

    // Create the params array
    String[] notificationStringValues = context.getResources().getStringArray(R.array.notification_options);
    // The first amounOfParams entries of notification_options are shown, and item i maps to the
    // i-th case below. Those entries must therefore run from the shortest lead time up; with 20
    // minutes left the choices map to 0, 5 and 15 minutes.
    String[] notificationParams = new String[amounOfParams];

    // Copy only the params that are viable
    System.arraycopy(notificationStringValues, 0, notificationParams, 0, amounOfParams);

    // Create the dialog
    final AlertDialog.Builder alert = new AlertDialog.Builder(context);
    alert.setTitle(R.string.dialog_reminder_title);
    alert.setItems(notificationParams, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // which is the position among the shown items, so position 2 means 15 minutes whatever the
        // count.
        switch (which) {
          case 0: programToBeRemindedAbout.minutesToNotifyBeforeStart = 0; break;
          case 1: programToBeRemindedAbout.minutesToNotifyBeforeStart = 5; break;
          case 2: programToBeRemindedAbout.minutesToNotifyBeforeStart = 15; break;
          case 3: programToBeRemindedAbout.minutesToNotifyBeforeStart = 30; break;
          case 4: programToBeRemindedAbout.minutesToNotifyBeforeStart = 60; break;
          case 5: programToBeRemindedAbout.minutesToNotifyBeforeStart = 180; break;
          case 6: programToBeRemindedAbout.minutesToNotifyBeforeStart = 360; break;
          case 7: programToBeRemindedAbout.minutesToNotifyBeforeStart = 720; break;
          case 8: programToBeRemindedAbout.minutesToNotifyBeforeStart = 1440; break;
        }
        // The chosen minutes reach the alarm only when the item's timeOfAlert and alertId are zero
        // or less here, since addNotification keeps positive values.
        NotificationsHelper.addNotification(context, programToBeRemindedAbout, true);
        dialog.dismiss();
        Toast.makeText(context, R.string.notifications_toast, Toast.LENGTH_SHORT).show();
        if (reminderAddedListener != null) {
          reminderAddedListener.onClick(null);
        }
      }
    });
    try {
      // Any exception from show is swallowed, so the dialog may simply not appear.
      alert.show();
    } catch (Exception e) {
      // Do nothing.
    }
  }

  public static boolean broadcastHasAlert(Context context, String pid, long timeOfProgramStart) {
    NotificationDao dao = new NotificationDao(context);
    dao.open();
    boolean hasAlet = dao.broadcastHasAlert(pid, timeOfProgramStart);
    dao.close();
    return hasAlet;
  }

  /*****************************************************************
   * Private Static Methods
   ****************************************************************/

  private static void deleteAlert(AlarmManager am,  Context context, String title, String pid, long timeOfProgramStart, int interval) {
    // Same string and hash as the id addNotification generates; concatenation turns a null title
    // or pid into the text "null".
    int id = (title + pid + timeOfProgramStart + interval).hashCode();
    // Extras are left out because PendingIntent matching ignores them; only the action, class and
    // request code must agree.
    Intent intent = new Intent(INTENT_URL);
    // Must match the intent used when the alarm was set, including the receiver class
    intent.setClass(context, NotificationsReceiver.class);
    PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, intent, 0);
    if (contentIntent != null) {
      // cancel removes an alarm registered with a matching PendingIntent and does nothing when
      // none was set.
      am.cancel(contentIntent);
      Logger.i("Deleting notification set to fire " + interval + " before program starts");
    }
    else {
      Logger.d("Could not find pending alarm for minute = " + interval);
    }
  }
}
