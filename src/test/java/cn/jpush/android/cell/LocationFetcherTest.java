package cn.jpush.android.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.jpush.android.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {
	private final Application app = RuntimeEnvironment.getApplication();

	static class Fetcher extends LocationFetcher {
		int completed;
		boolean pollingAtComplete;

		Fetcher(Application app) {
			super(app, "test", false, false);
		}

		@Override
		public void onScanComplete() {
			completed++;
			pollingAtComplete = PushService.pollEnabled;
		}
	}

	@Test
	public void startTakesSnapshotAndStopEndsIt() {
		Fetcher fetcher = new Fetcher(app);
		fetcher.start();
		assertEquals(1, fetcher.completed);
		assertTrue(fetcher.pollingAtComplete);
		assertNull(fetcher.getCells());
		assertNull(fetcher.getWifiJson());
		assertEquals("", fetcher.getLocation());

		fetcher.start();
		assertEquals(1, fetcher.completed);
		fetcher.stop();
		assertFalse(PushService.pollEnabled);
	}

	@Test
	public void timedScanNeedsThePermissions() {
		Fetcher fetcher = new Fetcher(app);
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		fetcher.startScan();
		assertEquals(0, fetcher.state);
		assertNull(fetcher.handler);
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}

	@Test
	public void cellCollectorWithoutPermissionReportsNoCell() {
		CellInfoCollector cells = new CellInfoCollector(app);
		assertEquals(0, cells.getCellId());
		assertFalse(cells.isValid());
		assertEquals(1, cells.getCellsJson().length());
	}
}
