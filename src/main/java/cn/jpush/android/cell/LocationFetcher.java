package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.service.PushService;
import cn.jpush.android.util.DeviceUtil;
import cn.jpush.android.util.Logger;

import java.util.Date;

import org.json.JSONArray;

public abstract class LocationFetcher {

	private static final String[] lookupStrings;
	protected boolean running;
	private boolean wifiAllowed = false;
	public String tag;
	static boolean debug;
	public static int scanTimeout;
	public static boolean wifiFirst;
	Context context;
	ScanHandler handler;
	WifiScanner wifiInfo;
	JSONArray wifiJson;
	int state;
	private JSONArray cellsJson;
	CellInfoCollector cellInfo;

	private boolean registeredFlag = false;
	private final Date lastUpdate = new Date();
	long startTime;
	private String lastLocation;
	private int failCount;

	private LocationHelper location;
	int[] lastCells;

	int retries;
	boolean wifiStarted;
	boolean waiting;
	boolean skipWifi = false;
	final BroadcastReceiver receiver = new WifiScanReceiver(this, (byte) 0);
	private boolean wifiWasEnabled = true;

	private LocationFetcher(Context context) {
		this.context = context.getApplicationContext();
		cellInfo = new CellInfoCollector(context);
		wifiInfo = new WifiScanner(context);
		location = new LocationHelper(context);
	}

	private LocationFetcher(Context context, String tag) {
		this(context);
		if (tag == null || "".equals(tag)) {
			this.tag = lookupStrings[6];
		} else {
			this.tag = tag;
		}
	}

	private LocationFetcher(Context context, String tag, boolean skipWifi) {
		this(context, tag);
		this.skipWifi = skipWifi;
	}
	
	public LocationFetcher(Context context, String tag, boolean skipWifi, boolean wifiAllowed) {
		this(context, tag, skipWifi);
		this.wifiAllowed = wifiAllowed;
	}

	// Marks the scan as finished
	static int markFinished(LocationFetcher fetcher, int value) {
		fetcher.state = 3;
		return 3;
	}

	// Shows the message as a toast when debugging is on
	static void showDebugToast(LocationFetcher fetcher, Object message) {
		if (debug) {
			message.toString();
			Logger.debug();
			String text = String.valueOf(message);
			Toast.makeText(fetcher.context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public final static boolean checkPermissions(Context context) {
		return (DeviceUtil.hasPermission(context, lookupStrings[1])
				&& DeviceUtil.hasPermission(context, lookupStrings[3])
				&& DeviceUtil.hasPermission(context, lookupStrings[0]) && DeviceUtil.hasPermission(
				context, lookupStrings[2]));
	}

	static boolean clearWaiting(LocationFetcher fetcher, boolean value) {
		fetcher.waiting = false;
		return false;
	}

	public final String getLocation() {
		String loc = location.getLocationInfo();
		if (loc == null)
			return "";
		return loc;
	}

	public final void setCellsJson(JSONArray cellsJson) {
		this.cellsJson = cellsJson;
	}

	public final JSONArray getCells() {
		if (!DeviceUtil.hasPermission(context, lookupStrings[1])) {
			return null;
		}
		if (cellInfo.isValid())
			return cellInfo.buildJsonArray();
		return cellsJson;
	}

	public final void setWifiJson(JSONArray wifiJson) {
		this.wifiJson = wifiJson;
	}

	public final JSONArray getWifiJson() {
		if (wifiJson != null)
			return wifiJson;
		return null;
	}

	public abstract void onScanComplete();

	public final void scanWifi() {
		if (state != 1)
			return;
		CellLocation.requestLocationUpdate();
		state = 2;
		handler.sendEmptyMessage(1);
		if (wifiInfo.getWifiManager().isWifiEnabled()) {
			wifiInfo.getWifiManager().startScan();
			wifiStarted = false;
			return;
		}

		if (!wifiAllowed) {
			handler.sendEmptyMessageDelayed(5, 0 * 1000L);
			return;
		}
		startTime = System.currentTimeMillis();
		if (wifiFirst && wifiInfo.getWifiManager().setWifiEnabled(true)) {
			wifiStarted = true;
			wifiWasEnabled = false;
			return;
		} else {
			handler.sendEmptyMessageDelayed(5, 8 * 1000);
			return;
		}
	}

	// Decodes the lookup strings and sets the static defaults
	static {
		String[] parts = new String[] { "", "", "", "", "", "", "" };
		for (int i = 0; i < parts.length; i++) {
			char[] chars = parts[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				char c = chars[j];
				switch (j % 5) {
				case 0:
					c = (char) (c ^ 98);
					break;
				case 1:
					c = (char) (c ^ 24);
					break;
				case 2:
					c = (char) (c ^ 78);
					break;
				case 3:
					c = (char) (c ^ 84);
					break;
				case 4:
					c = (char) (c ^ 125);
					break;
				}
				chars[j] = c;
			}
			parts[i] = (new String(chars)).intern();
		}
		lookupStrings = parts;
		scanTimeout = 15000;
		wifiFirst = true;
		debug = false;
	}

	public final void start() {
		if (PushService.pollEnabled)
			return;
		PushService.pollEnabled = true;
		
		if (DeviceUtil.hasPermission(context, lookupStrings[1])) {
			cellsJson = cellInfo.getCellsJson();
		} else {
			Logger.debug();
			cellsJson = null;
		}

		if (DeviceUtil.hasPermission(context, lookupStrings[3])) {
			wifiWasEnabled = wifiInfo.isWifiEnabled();
			if (wifiInfo.isWifiEnabled()) {
				wifiJson = wifiInfo.toJsonArray();
			} else {
				if (!wifiAllowed)
					wifiJson = null;
				else if (DeviceUtil.hasPermission(context, lookupStrings[0])) {
					if (!skipWifi) {
						context.registerReceiver(receiver, new IntentFilter(
								lookupStrings[4]));
						context.registerReceiver(receiver, new IntentFilter(
								lookupStrings[5]));
						wifiInfo.getWifiManager().setWifiEnabled(true);
						registeredFlag = true;
					}
				} else {
					Logger.debug();
					wifiJson = null;
				}
			}
		} else {
			Logger.debug();
			wifiJson = null;
		}

		if (!DeviceUtil.hasPermission(context, lookupStrings[2])) {
			Logger.debug();
			lastLocation = "";
		} else {
			if (location.isProviderEnabled()) {
				location.start();
				if ("" != location.getLocationInfo()
						&& location.getLocationInfo() != null
						&& (System.currentTimeMillis() - location
								.getLocationTime()) < 30 * 1000) {
					failCount = 0;
					lastLocation = location.getLocationInfo();
				}
			} else {
				lastLocation = "";
			}
		}

		if (!(registeredFlag || skipWifi)) {
			onScanComplete();
		}
	}

	// Starts the timed scan: message 10 checks the serving cell after scanTimeout
	public final void startScan() {
		if (!checkPermissions(context))
			return;
		handler = new ScanHandler();
		handler.owner = this;
		context.registerReceiver(receiver, new IntentFilter(lookupStrings[4]));
		context.registerReceiver(receiver, new IntentFilter(lookupStrings[5]));
		lastCells = cellInfo.getNeighborCells();
		retries = cellInfo.getCellId();
		state = 1;
		handler.sendEmptyMessageDelayed(10, scanTimeout);
	}

	public final void stop() {
		PushService.pollEnabled = false;

		if (DeviceUtil.hasPermission(context, lookupStrings[2])) {
			location.stop();
		}

		if (!wifiWasEnabled && DeviceUtil.hasPermission(context, lookupStrings[0]))
			wifiInfo.getWifiManager().setWifiEnabled(false);

		if (state > 0 && checkPermissions(context)) {
			context.unregisterReceiver(receiver);
			handler = null;
			state = 0;
			if (!wifiWasEnabled) {
				running = false;
				wifiInfo.getWifiManager().setWifiEnabled(false);
			}
		}
	}

}
