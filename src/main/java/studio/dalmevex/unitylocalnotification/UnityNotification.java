/*
 * Schedules local notifications as AlarmManager broadcasts aimed back at this receiver, which
 * builds and posts each notification and sets the launcher badge when the alarm fires.
 * setupAllNotifications plans eight days starting today, picking random messages from string
 * arrays looked up by name. SetNotification returns the next free id, so ids run consecutively
 * from 0 and double as alarm request codes and notification ids. The static numberOfNotifications
 * records how many ids the last schedule used, so the cancel loops know their range. A
 * BOOT_COMPLETED broadcast reruns the schedule, and the Unity entry points use
 * UnityPlayer.currentActivity as their context.
 */
package studio.dalmevex.unitylocalnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Random;

import me.leolin.shortcutbadger.ShortcutBadger;

public class UnityNotification  extends BroadcastReceiver {
    /**
     * Starts at 15 and is overwritten by setupAllNotifications with the count actually scheduled:
     * eight days with two weekend days give 2*1 + 6*2 = 14. It lives only in memory, so a new
     * process starts at 15 again.
     */
    public static int numberOfNotifications = 15;

    /**
     * Returns the next free id; a time already past schedules nothing and returns notiId
     * unchanged, so the next call reuses that id. For example, at 10:00 with date 0 and hour 8,
     * nothing is set and the same id comes back.
     */
    public static int SetNotification(Context context, int notiId, String title, String message, int date, int hour, int minute)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // The time of day is set before the days are added; seconds are zeroed, but milliseconds
        // stay as they were at the moment of the call.
        calendar.add(Calendar.DATE, date);

        if(calendar.before(Calendar.getInstance()))
        {

        }
        else {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, UnityNotification.class);
            intent.putExtra("title", title);
            intent.putExtra("message", message);
            intent.putExtra("id", notiId);
            Log.d("alex.kim", "("+notiId+")"+title + ", "+message + ": "+ calendar.getTime());
            // The request code notiId keeps each alarm distinct, and FLAG_UPDATE_CURRENT lets a
            // repeated id replace the extras of the pending alarm.
            PendingIntent pendingIntent =PendingIntent.getBroadcast(context, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notiId++;

            // From API 23 on the exact time is requested; below that, the plain set call is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP,  calendar.getTimeInMillis(), pendingIntent);
            }
        }
        return notiId;
    }

    /**
     * Unlike SetNotification, this does not skip past times, returns nothing, and also stores the
     * icon resource id as an extra.
     */
    public static void SetNotificationDelayMs(Context context, int notiId, long delayMs, String title, String message)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, UnityNotification.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("id", notiId);

        Resources res = context.getResources();
        // getIdentifier resolves the resource by name at run time and yields 0 when no such
        // resource exists.
        int iconId = res.getIdentifier("ic_stat_notify_msg", "drawable", context.getPackageName());
        intent.putExtra("icon", iconId);
        Log.d("alex.kim", title + ", "+message + ", icon: "+iconId);

        PendingIntent pendingIntent =PendingIntent.getBroadcast(context, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP,  System.currentTimeMillis() + delayMs, pendingIntent);
        }
    }

    public static void SetupAllNotifications()
    {
        Activity activity = UnityPlayer.currentActivity;
        setupAllNotifications(activity);
    }

    /**
     * Matching a scheduled alarm needs only the same request code and target class, because extras
     * are ignored when PendingIntents are compared.
     */
    public static void CancelPendingNotification(int notiId){
        Activity activity = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, UnityNotification.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * Covers ids 0 to numberOfNotifications - 1, the range the last schedule used.
     */
    public static void CancelAllNotifications(){
        for(int i =0;i<numberOfNotifications;i++){
            CancelPendingNotification(i);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The boot broadcast carries no extras; any other intent is treated as a fired alarm.
        if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Log.d("alex.kim", "reboot done: set alarm...");
            setupAllNotifications(context);
        }
        else {
            int notiId = intent.getIntExtra("id", 0);

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");

            Resources res = context.getResources();
            int iconId = res.getIdentifier("ic_stat_notify_msg", "drawable", context.getPackageName());
            // The app to open comes from the main_bundle string resource, not from the context's
            // own package name.
            int bundleId = res.getIdentifier("main_bundle", "string", context.getPackageName());
            String bundle = res.getString(bundleId);

            Log.d("alex.kim", title + ", "+message);

            Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(bundle);
            // Every notification uses request code 0, so they all share one launch PendingIntent.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
           builder.setContentIntent(pIntent)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(iconId);
            // Alternates off and on: wait 0 ms, vibrate 500, pause 250, vibrate 500, pause 1000.
            builder.setVibrate(new long[]{0, 500, 250, 500, 1000});

            NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification noti = builder.build();
            // Posting under the alarm's id replaces any earlier notification with that id; the
            // badge is then set to id + 1, so id 3 shows 4.
            nManager.notify(notiId, noti);

            // Update badgers
            ShortcutBadger.applyCount(context, (notiId + 1));
        }
    }

    /**
     * Clears the badge and rebuilds the whole schedule, with ids restarting at 0.
     */
    public static void setupAllNotifications(Context context)
    {
        //removing badge icon
        ShortcutBadger.removeCount(context);

        Resources res = context.getResources();
        int morning_id = context.getResources().getIdentifier("morning_noti", "array", context.getPackageName());
        // An empty array would make nextInt(0) below throw IllegalArgumentException.
        String[] morning_noti =context.getResources().getStringArray(morning_id);
        int evening_id = context.getResources().getIdentifier("evening_noti", "array", context.getPackageName());
        String[] evening_noti =context.getResources().getStringArray(evening_id);
        int weekend_id = context.getResources().getIdentifier("weekend_noti", "array", context.getPackageName());
        String[] weekend_noti =context.getResources().getStringArray(weekend_id);
        //progress notifications
        int id = 0;
        // i runs from 1 to 8, giving day offsets 0 to 7; slots on day 0 that have already passed
        // cost no id.
        for (int i = 1; i <= 8; i++) {
            Calendar calendar = Calendar.getInstance();
            // This calendar only decides the weekday; SetNotification computes the actual alarm
            // time itself.
            calendar.add(Calendar.DATE, i - 1);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String message = "";

            int notiTitleId = res.getIdentifier("noti_title", "string", context.getPackageName());
            String title = res.getString(notiTitleId);
            //weekdays at 8:30 and 20:30, weekends at 16:30
            if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY){//weekend
                message = weekend_noti[(new Random()).nextInt(weekend_noti.length)];
                // Each returned id feeds the next call, keeping ids gapless.
                id = SetNotification(context, id, title, message, (i-1), 16, 30);
            }
            else{
                message = morning_noti[(new Random()).nextInt(morning_noti.length)];
                id = SetNotification(context, id,  title, message, (i-1), 8, 30);

                message = evening_noti[(new Random()).nextInt(evening_noti.length)];
                id = SetNotification(context, id, title, message, (i-1), 20, 30);
            }
        }
        // Ids left over from a longer earlier schedule are cancelled, so no old alarm stays outside
        // the new range.
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        for (int i = id; i < numberOfNotifications; i++) {
            am.cancel(PendingIntent.getBroadcast(context, i, new Intent(context, UnityNotification.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The next cancel pass or reschedule then covers exactly these ids.
        numberOfNotifications = id;
    }
}
