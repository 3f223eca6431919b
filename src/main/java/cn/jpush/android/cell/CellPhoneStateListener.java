package cn.jpush.android.cell;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

final class CellPhoneStateListener extends PhoneStateListener {
	private final CellInfoCollector collector;

	CellPhoneStateListener(CellInfoCollector collector) {
		this.collector = collector;
	}

	// A new serving cell makes the collector query the cell data again
	@Override
	public final void onCellLocationChanged(CellLocation location) {
		CellInfoCollector.resetQueried(collector, false);
	}

	@Override
	public final void onSignalStrengthChanged(int asu) {
		collector.signal = asu;
	}
}
