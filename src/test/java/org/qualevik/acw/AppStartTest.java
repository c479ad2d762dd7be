/*
 * Checks what starting the application sets up: the registered receivers, the next scheduled alarm
 * and the next started service. All three are inspected through Robolectric shadows.
 */
package org.qualevik.acw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.ACWApplication;
import org.qualevik.acwlib.ScreenReceiver;
import org.qualevik.acwlib.TickReceiver;
import org.qualevik.acwlib.UpdateService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startRegistersReceiversSetsTheMinuteAlarmAndStartsUpdates() {
		ACWApplication app = (ACWApplication) RuntimeEnvironment.getApplication();
		boolean tick = false, screen = false;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Each flag is set only when one registered receiver has the right class and its
			// filter holds the needed actions. The screen receiver must have both screen off and
			// battery changed on the same filter.
			tick |= w.broadcastReceiver instanceof TickReceiver && w.intentFilter.hasAction(Intent.ACTION_TIME_TICK);
			screen |= w.broadcastReceiver instanceof ScreenReceiver && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)
					&& w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED);
		}
		assertTrue(tick);
		assertTrue(screen);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The alarm repeats every 60 * 1000 ms, that is once a minute.
		assertEquals(60 * 1000, alarm.interval);
		// Its pending intent targets ACWProvider, whose onReceive refreshes every widget when the
		// intent has no action.
		assertEquals("org.qualevik.acwlib.ACWProvider",
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
