/*
 * Tests UnityNotification under Robolectric against a launched player activity. It covers the
 * weekly schedule, single alarms set by date or by delay, cancelling, the broadcast that posts a
 * notification and updates the launcher badge, and rebuilding the week after boot. Before each
 * test, launchGame starts the activity and registers a launcher that shows badges. Helpers read
 * the saved intents of scheduled alarms and the count in the last badge broadcast.
 * assertWeekScheduled works out the expected week from the current clock and compares it with the
 * alarms slot by slot.
 */
package studio.dalmevex.unitylocalnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import com.unity3d.player.UnityPlayerActivity;
import game.puzzle.ballelite.resources.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {
    private Activity game;
    /**
     * Shadow of the game's AlarmManager, which every test reads to see what the plug-in scheduled.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void launchGame() {
        // setup() runs onCreate, which sets UnityPlayer.currentActivity before any plug-in call
        // reads it.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        // A launcher that shows badges, so that ShortcutBadger broadcasts the count.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
    }

    private int badge() {
        List<Intent> sent = shadowOf(game.getApplication()).getBroadcastIntents();
        // This reads only the latest broadcast, giving -1 if that broadcast has no badge_count; it
        // throws if nothing was broadcast yet.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    private Intent alarmIntent(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Seconds since the epoch of hour:minute, days from today. */
    private static long at(int days, int hour, int minute) {
        Calendar slot = Calendar.getInstance();
        slot.add(Calendar.DATE, days);
        slot.set(Calendar.HOUR_OF_DAY, hour);
        slot.set(Calendar.MINUTE, minute);
        slot.set(Calendar.SECOND, 0);
        // Milliseconds are left as they are, and the integer division drops them; for example,
        // at(0, 8, 30) is today at 08:30:00 in the default zone, and Calendar rolls days over
        // month ends.
        return slot.getTimeInMillis() / 1000;
    }

    /** The whole week, worked out from the clock now: each slot still ahead, in time order, ids from 0. */
    private void assertWeekScheduled() {
        List<ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        // Sorting by trigger time lets list position match the expected id.
        scheduled.sort(null);
        int id = 0;
        // Covers today plus the next seven days, so today's weekday appears twice.
        for (int day = 0; day < 8; day++) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, day);
            int weekday = date.get(Calendar.DAY_OF_WEEK);
            // Weekend days have one slot at 16:30, weekdays two at 08:30 and 20:30; for example, a
            // Saturday expects one alarm and a Monday two.
            for (int hour : weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? new int[] {16} : new int[] {8, 20}) {
                long slot = at(day, hour, 30);
                // A slot that has already passed is skipped without using an id, so the ids stay
                // consecutive over the slots that remain.
                if (slot < System.currentTimeMillis() / 1000) continue;
                ScheduledAlarm alarm = scheduled.get(id);
                Intent intent = alarmIntent(alarm);
                // The hour picks the message array: 8 gives morning, 20 gives evening, anything
                // else (16) gives weekend.
                int messages = hour == 8 ? R.array.morning_noti : hour == 20 ? R.array.evening_noti : R.array.weekend_noti;
                assertEquals(slot, alarm.getTriggerAtMs() / 1000);
                assertEquals(id++, intent.getIntExtra("id", -1));
                assertEquals(game.getString(R.string.noti_title), intent.getStringExtra("title"));
                // Only membership is checked, because the message may be any entry of its array.
                assertTrue(Arrays.asList(game.getResources().getStringArray(messages)).contains(intent.getStringExtra("message")));
            }
        }
        // This rejects extra alarms, and the plug-in's own counter must agree.
        assertEquals(id, scheduled.size());
        assertEquals(id, UnityNotification.numberOfNotifications);
    }

    @Test
    public void setupAllNotificationsSchedulesTheWeekAndClearsTheBadge() {
        UnityNotification.SetupAllNotifications();
        assertWeekScheduled();
        assertEquals(0, badge());
    }

    @Test
    public void aLaterSetupTheSameDayLeavesNoOldAlarm() {
        // Milliseconds since midnight UTC; a zone offset of target minus this makes the local
        // clock read the target, for example 1800000 (30 min) gives 00:30.
        int now = (int) (System.currentTimeMillis() % 86400000);
        TimeZone zone = TimeZone.getDefault();
        try {
            // 00:30, then 21:00 of the same day, when fewer slots are ahead.
            TimeZone.setDefault(new SimpleTimeZone(1800000 - now, "00:30"));
            UnityNotification.SetupAllNotifications();
            // 75600000 ms is 21 hours, so the local clock moves to 21:00 and fewer slots lie
            // ahead; an alarm left over from the first setup would break the id sequence or the
            // count.
            TimeZone.setDefault(new SimpleTimeZone(75600000 - now, "21:00"));
            UnityNotification.SetupAllNotifications();
            assertWeekScheduled();
        } finally {
            // The default zone is JVM-wide and later tests derive their slots from it, so it is
            // restored.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void setNotificationSkipsAPastTimeAndSchedulesAFutureOne() {
        // The return value is the next free id: 4 when yesterday's 20:30 is skipped, and 5 once
        // day 2 at 09:15 is scheduled under id 4.
        assertEquals(4, UnityNotification.SetNotification(game, 4, "t", "m", -1, 20, 30));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(5, UnityNotification.SetNotification(game, 4, "t", "m", 2, 9, 15));
        assertEquals(at(2, 9, 15), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
        assertEquals(4, alarmIntent(alarms.peekNextScheduledAlarm()).getIntExtra("id", -1));
    }

    @Test
    public void setNotificationDelayMsReplacesTheAlarmUnderTheSameId() {
        UnityNotification.SetNotificationDelayMs(game, 3, 60000, "t", "first");
        long start = System.currentTimeMillis();
        UnityNotification.SetNotificationDelayMs(game, 3, 120000, "t", "second");
        // Reusing id 3 replaces the first alarm rather than adding a second.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger must lie within 120000 ms after the clock readings taken before and after
        // the call, which a trigger from the first call at 60000 ms would miss.
        assertTrue(alarm.getTriggerAtMs() >= start + 120000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 120000);
        assertEquals("second", alarmIntent(alarm).getStringExtra("message"));
    }

    @Test
    public void cancelPendingNotificationCancelsThatIdOnly() {
        UnityNotification.SetNotificationDelayMs(game, 1, 60000, "t", "m");
        UnityNotification.SetNotificationDelayMs(game, 2, 60000, "t", "m");
        assertEquals(2, alarms.getScheduledAlarms().size());
        UnityNotification.CancelPendingNotification(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only id 2 remains.
        assertEquals(2, alarmIntent(alarms.peekNextScheduledAlarm()).getIntExtra("id", -1));
    }

    @Test
    public void cancelAllNotificationsLeavesNoAlarm() {
        UnityNotification.SetupAllNotifications();
        UnityNotification.CancelAllNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void anAlarmPostsItsNotificationAndSetsTheBadge() throws Exception {
        UnityNotification.SetNotificationDelayMs(game, 3, 1000, "Title", "Text");
        // send() broadcasts the saved intent, and idling the main looper delivers it to the
        // receiver before the checks.
        alarms.peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notify_msg, posted.getSmallIcon().getResId());
        // Pattern in ms: wait 0, buzz 500, pause 250, buzz 500, pause 1000.
        assertArrayEquals(new long[] {0, 500, 250, 500, 1000}, posted.vibrate);
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping opens the player activity in the package named by main_bundle.
        assertEquals(game.getString(R.string.main_bundle), tap.getPackage());
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // Here the badge is one more than the posting id: 4 for id 3, as 1 follows id 0 in the
        // next test.
        assertEquals(4, badge());
    }

    @Test
    public void anAlarmWithoutIdPostsUnderZero() {
        // The intent carries only a title, so the notification is posted under id 0 and the badge
        // becomes 1.
        game.sendBroadcast(new Intent(game, UnityNotification.class).putExtra("title", "Title"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        assertEquals(1, badge());
    }

    @Test
    public void bootRebuildsTheWeek() {
        // A boot broadcast alone, with no setup call, must produce the same week.
        game.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertWeekScheduled();
    }
}
