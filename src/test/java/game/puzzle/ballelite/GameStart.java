/*
 * Runs the notification plug-in the way the game does at launch, under Robolectric. It starts the
 * player activity so the plug-in can reach it, then schedules the week and prints each alarm. It
 * fires the earliest alarm and prints the notification that alarm posts. Last, it cancels
 * everything and prints how many alarms remain.
 */
package game.puzzle.ballelite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.unity3d.player.UnityPlayerActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import studio.dalmevex.unitylocalnotification.UnityNotification;

/** The start: Unity's part and no more, as the game's C# makes its calls. README: the start command. */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityNotification.SetupAllNotifications();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        List<ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        // A null comparator sorts by ScheduledAlarm's natural order, earliest trigger first, so
        // index 0 below is the next alarm to fire.
        scheduled.sort(null);
        for (ScheduledAlarm alarm : scheduled) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Argument 2 is used three times: weekday, date and time all come from the trigger
            // millis; -1 shows that an intent carries no id.
            System.out.printf("scheduled %1$2d  %2$ta %2$tF %2$tR  %3$s: %4$s%n", intent.getIntExtra("id", -1),
                    alarm.getTriggerAtMs(), intent.getStringExtra("title"), intent.getStringExtra("message"));
        }
        scheduled.get(0).operation.send();
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // posted notification can be read.
        shadowOf(Looper.getMainLooper()).idle();
        // This reads id 0 because setup numbers the slots from 0 in time order, so the earliest
        // alarm carries id 0.
        Notification posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("posted 0  " + posted.extras.get(Notification.EXTRA_TITLE) + ": " + posted.extras.get(Notification.EXTRA_TEXT));
        UnityNotification.CancelAllNotifications();
        System.out.println("alarms left after CancelAllNotifications: " + alarms.getScheduledAlarms().size());
    }
}
