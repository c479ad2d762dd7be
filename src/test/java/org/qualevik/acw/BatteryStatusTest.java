package org.qualevik.acw;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qualevik.acwlib.BatteryStatus;
import org.qualevik.configure.ConfigHelper;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatusTest {
	private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
	private final HomeScreen home = new HomeScreen();

	@Test
	public void theEstimateIsRoundedToTensOfMinutesOrHoursAndNeverDropsBelowItsFloor() {
		assertEquals("<10m", estimate(DISCHARGING, 60, 5, 0));
		assertEquals("~70m", estimate(DISCHARGING, 60, 75, 0));
		assertEquals("~2h", estimate(DISCHARGING, 180, 50, 0));
		assertEquals("<3h", estimate(DISCHARGING, 300, 31, 0));
		// 3000 s since the last change would leave nothing; above level 10 the floor is (level-10) steps.
		assertEquals("~40m", estimate(DISCHARGING, 60, 50, 3000));
		assertEquals("<10m", estimate(DISCHARGING, 60, 10, 3000));
		// Charging counts the levels still to go up to the scale.
		assertEquals("~60m", estimate(BatteryManager.BATTERY_STATUS_CHARGING, 60, 40, 0));
	}

	/**
	 * The app restarts with this saved state (seconds per level, the level, the time of its last
	 * change), then a battery broadcast at the same level and status arrives.
	 */
	private String estimate(int status, int secondsPerLevel, int level, int secondsSinceChange) {
		int changed = (int) (System.currentTimeMillis() / 1000) - secondsSinceChange;
		ConfigHelper.getGlobalPrefs(home.app).edit().putInt("BAT_STATUS", status).putInt("BAT_DSTEP", secondsPerLevel)
				.putInt("BAT_CSTEP", secondsPerLevel).putInt("BAT_SSTEP", level).putInt("BAT_CURRLEVEL", level).putInt("BAT_FIRSTCHECK", changed)
				.putInt("BAT_LASTCHECK", changed).commit();
		BatteryStatus battery = new BatteryStatus(home.app);
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.update(intent.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		return battery.getTimeLeft();
	}
}
