/*
 * Drives one collection round for a LocationFetcher owner through handler messages. Message 1
 * resets the best cell sample and, like message 2, samples cell data every 600 ms while the owner
 * is in state 2, keeping the highest-scoring sample; message 5 ends the round and stores the best
 * cell data and a fresh Wi-Fi list on the owner; message 10 checks whether the serving cells
 * changed before starting a Wi-Fi scan. Messages reaching a handler the owner no longer uses are
 * dropped.
 */
package cn.jpush.android.cell;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

final class ScanHandler extends Handler {

	@Override
	public final void handleMessage(Message msg) {
		if (owner.handler != this) {
			return;
		}
		switch (msg.what) {
		case 10:
			if (owner.state != 1 || owner.waiting) {
				return;
			}
			if (owner.cellInfo.isGsm()) {
				if (owner.lastCells == null || owner.lastCells.length == 0) {
					return;
				}
				int neighborCells[] = owner.cellInfo.getNeighborCells();
				if (neighborCells != null && neighborCells.length != 0) {
					// Only even-indexed entries are compared as cell IDs. If the first entries
					// match, it counts kept, removed and added IDs: old {1,2,3} and new {1,4,5}
					// give 1 kept, 2 removed and 2 added, and since 4 > 1 a debug toast is shown;
					// this path returns without a Wi-Fi scan.
					if (owner.lastCells[0] == neighborCells[0]) {
						List<Integer> oldCellIds = new ArrayList<Integer>(owner.lastCells.length / 2);
						List<Integer> newCellIds = new ArrayList<Integer>(neighborCells.length / 2);
						for (int i = 0; i < owner.lastCells.length; i += 2) {
							oldCellIds.add(Integer.valueOf(owner.lastCells[i]));
						}

						for (int j = 0; j < neighborCells.length; j += 2) {
							newCellIds.add(Integer.valueOf(neighborCells[j]));
						}

						int sameCount = 0;
						for (Integer cellId : oldCellIds) {
							if (newCellIds.contains(cellId)) {
								sameCount++;
							}
						}

						int removedCount = oldCellIds.size() - sameCount;
						int addedCount = newCellIds.size() - sameCount;
						if (removedCount + addedCount > sameCount) {
							StringBuilder stringbuilder = new StringBuilder(String.valueOf(removedCount));
							stringbuilder.append(strings[3]).append(addedCount);
							stringbuilder.append(strings[1]).append(sameCount);
							LocationFetcher.showDebugToast(owner, stringbuilder.toString());
						}
						return;
					}
					LocationFetcher.showDebugToast(owner, strings[2]);
				}
			} else if (owner.retries == owner.cellInfo.getCellId()) {
				sendEmptyMessageDelayed(10, LocationFetcher.scanTimeout);
				return;
			}
			owner.scanWifi();
			return;
		case 1:
			bestScans = null;
			// Float.MIN_VALUE is the smallest positive float, so a sample scoring zero or less
			// never becomes the best one; null cell data is skipped as well.
			bestScore = Float.MIN_VALUE;
		// Case 1 falls through here, so the first sample is taken at once after the reset.
		case 2:
			if (owner.state == 2) {
				JSONArray cellsJson = owner.cellInfo.getCellsJson();
				float score = owner.cellInfo.getSignalScore();
				if (cellsJson != null && score > bestScore) {
					bestScans = cellsJson;
					bestScore = score;
				}
				sendEmptyMessageDelayed(2, 600L);
				return;
			} else {
				return;
			}
		case 5:
			if (owner.state != 2)
				return;

			// Cancels pending sampling and cell checks before marking the owner finished, so no
			// later sample can overwrite the result.
			removeMessages(2);
			removeMessages(10);
			LocationFetcher.markFinished(owner, 3);
			if (owner.cellInfo.isGsm()) {
				owner.cellInfo.getNeighborCells();
			}
			owner.cellInfo.getCellId();
			JSONArray[] scans = new JSONArray[2];
			scans[0] = bestScans;
			// The Wi-Fi list is built only when Wi-Fi is on, and each result is stored on the
			// owner only when present.
			if (owner.wifiInfo.isWifiEnabled()) {
				scans[1] = owner.wifiInfo.toJsonArray();
			}
			if (bestScans != null) {
				new StringBuilder(strings[5]).append(bestScans.toString()).toString();
				Logger.debug();
				owner.setCellsJson(bestScans);
			}
			if (scans[1] != null) {
				new StringBuilder(strings[4]).append(scans[1].toString()).toString();
				Logger.debug();
				owner.setWifiJson(scans[1]);
			}
			LocationFetcher.showDebugToast(owner, strings[0]);
			return;
		}
	}

	private static final String[] strings;

	static {
		// Decodes the string table; each character is XORed with a key that cycles every five positions
		String[] decoded = new String[6];
		String source = "";
		int step = -1;
		int index = 0;
		outer: while (true) {
			char[] chars = source.toCharArray();
			int length = chars.length;
			int pos = 0;
			boolean decode = length == 1;
			while (true) {
				if (decode) {
					int counter = pos;
					while (true) {
						char ac = chars[pos];
						int slot = counter % 5;
						int mask;
						if (slot != 0) {
							if (slot != 1) {
								if (slot != 2) {
									if (slot != 3) {
										mask = 25;
									} else {
										mask = 120;
									}
								} else
									mask = 92;
							} else
								mask = 70;
						} else
							mask = 72;
						chars[pos] = (char) (mask ^ ac);
						counter++;
						if (length != 0)
							break;
						pos = length;
					}
					pos = counter;
					decode = false;
					continue;
				}
				if (length <= pos) {
					String s = (new String(chars)).intern();
					if (step != 0) {
						if (step != 1) {
							if (step != 2) {
								if (step != 3) {
									if (step != 4) {
										decoded[index] = s;
										source = "";
										step = 0;
										index = 1;
										break;
									}
									decoded[index] = s;
									break outer;
								}
								decoded[index] = s;
								index = 5;
								source = "";
								step = 4;
								break;
							}
							decoded[index] = s;
							source = "";
							step = 3;
							index = 4;
							break;
						}
						decoded[index] = s;
						source = "";
						step = 2;
						index = 3;
						break;
					}
					decoded[index] = s;
					source = "";
					step = 1;
					index = 2;
					break;
				}
				decode = true;
			}
		}
		strings = decoded;
	}

	LocationFetcher owner;
	private float bestScore;
	private JSONArray bestScans;
}
