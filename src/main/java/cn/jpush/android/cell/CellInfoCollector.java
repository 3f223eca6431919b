package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.DeviceUtil;
import cn.jpush.android.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CellInfoCollector {
    private static final String[] lookupStrings;
    private ArrayList<CellRecord> cells = new ArrayList<CellRecord>();
    private int cellId;
    private double latitude;
    private double longitude;
    private int systemId;
    private String lastCell;
    private int networkId;
    private TelephonyManager telephony;
    int signal;
    private PhoneStateListener listener;
    boolean queried;
    private boolean gsm;
    private boolean valid;
    private int gsmCid;
    private int lac;
    private int mcc;
    private int mnc;

    // Decodes the lookup strings
    static {
        String[] parts = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int subLen = 0; subLen < parts.length; subLen++) {
            char[] word = parts[subLen].toCharArray();
            for (int pos = 0; pos < word.length; pos++) {
                char mask = word[pos];
                switch (pos % 5) {
                    case 0:
                        mask = (char)(mask ^ 85);
                        break;
                    case 1:
                        mask = (char)(mask ^ 44);
                        break;
                    case 2:
                        mask = (char)(mask ^ 63);
                        break;
                    case 3:
                        mask = (char)(mask ^ 49);
                        break;
                    default:
                        mask = (char)(mask ^ 33);
                        break;
                }
                word[pos] = mask;
            }
            parts[subLen] = (new String(word)).intern();
        }
        lookupStrings = parts;
    }

    public CellInfoCollector(Context context) {
        if (!DeviceUtil.hasPermission(context, lookupStrings[0])) {
            return;
        }
        listener = new CellPhoneStateListener(this);
        telephony = (TelephonyManager) context.getSystemService(lookupStrings[1]);
        telephony.listen(listener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    }

    // Marks the cell data as not yet queried
    static boolean resetQueried(CellInfoCollector collector, boolean value) {
        collector.queried = false;
        return false;
    }

    private String readCdmaCell() {
        CellLocation loc = telephony.getCellLocation();
        try {
            String op = telephony.getNetworkOperator();
            int len = op.length();
            if (len == 5) {
                mcc = Integer.parseInt(op.substring(0, 3));
                mnc = Integer.parseInt(op.substring(3, len));
            }
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                queried = true;
                if ((loc instanceof CdmaCellLocation) && loc != null) {
                    CdmaCellLocation cdmaLoc = (CdmaCellLocation) loc;
                    latitude = cdmaLoc.getBaseStationLatitude() / 14400.0;
                    longitude = cdmaLoc.getBaseStationLongitude() / 14400.0;
                    systemId = cdmaLoc.getSystemId();
                    cellId = cdmaLoc.getBaseStationId();
                    networkId = cdmaLoc.getNetworkId();
                    Logger.debug();
                    Logger.debug();
                    Logger.debug();

                    CellRecord cell = new CellRecord();
                    cell.setCellId(cellId);
                    cell.setNetworkId(networkId);
                    cell.setSystemId(systemId);
                    if (op.length() >= 3) cell.setMcc(Integer.parseInt(op.substring(0, 3)));
                    cell.setType(lookupStrings[9]);

                    cells.add(cell);
                    Logger.debug();
                    return lastCell = cell.toString();
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    private int getGsmCid() {
        if (!queried) {
            refresh();
        }
        return gsmCid;
    }

	private void refresh() {
        gsm = false;
        valid = false;
        gsmCid = 0;
        lac = 0;
        mcc = 0;
        mnc = 0;
        queried = true;
        CellLocation loc = telephony == null ? null : telephony.getCellLocation();
        if (loc == null) {
            return;
        }
        if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && loc instanceof GsmCellLocation) {
            gsm = true;
            GsmCellLocation gsmLoc = (GsmCellLocation) loc;
            int cid = gsmLoc.getCid();
            if (cid > 0 && cid != 0xffff) {
                gsmCid = cid;
                lac = gsmLoc.getLac();
            }
        }
        String op;
        try {
            op = telephony.getNetworkOperator();
            int len = op.length();
            if (len == 5) {
                mcc = Integer.parseInt(op.substring(0, 3));
                mnc = Integer.parseInt(op.substring(3, len));
            }
        } catch (Exception t) {
            Logger.debug();
            return;
        }
        if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            return;
        } else {
            if (loc instanceof CdmaCellLocation) {
                if (loc == null) return;
                try {
                    CdmaCellLocation cdmaLoc = (CdmaCellLocation) loc;
                    latitude = cdmaLoc.getBaseStationLatitude() / 14400.0;
                    longitude = cdmaLoc.getBaseStationLongitude() / 14400.0;
                    systemId = cdmaLoc.getSystemId();
                    cellId = cdmaLoc.getBaseStationId();
                    networkId = cdmaLoc.getNetworkId();
                    Logger.debug();
                    Logger.debug();
                    Logger.debug();
                    CellRecord cell = new CellRecord();
                    cell.setCellId(cellId);
                    cell.setNetworkId(networkId);
                    cell.setSystemId(systemId);
                    if (op != null && op.length() >= 3) cell.setMcc(Integer.parseInt(op.substring(0, 3)));
                    cell.setType(lookupStrings[9]);
                    cells.add(cell);
                    Logger.debug();
                    lastCell = cell.toString();
                    valid = true;
                    return;
                } catch (Exception e) {
                    Logger.debug();
                }
            } else {
                try {
                    Class<? extends Object> cls = loc.getClass();

                    Method methodId = cls.getMethod(lookupStrings[11], new Class[0]);
                    Method methodSysId = cls.getMethod(lookupStrings[13], new Class[0]);
                    Method methodNet = cls.getMethod(lookupStrings[12], new Class[0]);
                    cellId = ((Integer) methodId.invoke(loc, new Object[0])).intValue();
                    systemId = ((Integer) methodSysId.invoke(loc, new Object[0])).intValue();
                    networkId = ((Integer) methodNet.invoke(loc, new Object[0])).intValue();

                    Method methodLat = cls.getMethod(lookupStrings[8], new Class[0]);
                    Method methodLng = cls.getMethod(lookupStrings[10], new Class[0]);
                    latitude = ((Integer) methodLat.invoke(loc, new Object[0])).intValue();
                    longitude = ((Integer) methodLng.invoke(loc, new Object[0])).intValue();
                    valid = true;
                } catch (Exception e) {
                    Logger.debug();
                }
            }
        }
    }

    public final int getCellId() {
        if (!queried) {
            refresh();
        }
        return cellId;
    }

    public final JSONArray buildJsonArray() {
        CellLocation loc = telephony.getCellLocation();
        try {
            String op = telephony.getNetworkOperator();
            int len = op.length();
            if (len == 5) {
                mcc = Integer.parseInt(op.substring(0, 3));
                mnc = Integer.parseInt(op.substring(3, len));
            }
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                queried = true;
                if ((loc instanceof CdmaCellLocation) && loc != null) {
                    CdmaCellLocation cdmaLoc = (CdmaCellLocation) loc;
                    latitude = cdmaLoc.getBaseStationLatitude() / 14400.0;
                    longitude = cdmaLoc.getBaseStationLongitude() / 14400.0;
                    systemId = cdmaLoc.getSystemId();
                    cellId = cdmaLoc.getBaseStationId();
                    networkId = cdmaLoc.getNetworkId();
                    Logger.debug();
                    Logger.debug();
                    Logger.debug();

                    CellRecord cell = new CellRecord();
                    cell.setCellId(cellId);
                    cell.setNetworkId(networkId);
                    cell.setSystemId(systemId);
                    if (op.length() >= 3) cell.setMcc(Integer.parseInt(op.substring(0, 3)));
                    cell.setType(lookupStrings[9]);

                    cells.add(cell);
                    return cell.toJsonArray();
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public final JSONArray getCellsJson() {
        JSONArray cells = new JSONArray();
        int cid[] = getNeighborCells();
        if (!queried) {
            refresh();
        }
        double lacValue = lac;
        if (!queried) {
            refresh();
        }
        int mccValue = mcc;
        if (!queried) {
            refresh();
        }
        int mncValue = mnc;

        if (cid == null || cid.length < 2)
            cid = (new int[] { gsmCid, -60 });
        for (int i = 0; i < cid.length && i <= 4; i += 2) {
            int sdb = cid[i + 1];
            int dbm = (sdb < 0 || sdb > 31) ? 0 : (2 * sdb - 113);
            try {
                JSONObject cell = new JSONObject();
                cell.put(lookupStrings[4], cid[i]);
                cell.put(lookupStrings[7], lacValue);
                cell.put(lookupStrings[3], mccValue);
                cell.put(lookupStrings[6], mncValue);
                cell.put(lookupStrings[2], dbm);
                cell.put(lookupStrings[5], 0);
                cells.put(cell);
            } catch (Exception ex) {
                ex.getMessage();
                Logger.debug();
            }
        }
        if (isValid()) {
            JSONObject cdmaCell;
            try {
                cdmaCell = new JSONObject(readCdmaCell());
                cells = (new JSONArray()).put(cdmaCell);
            } catch (JSONException ex) {
            }
        }
        return cells;
    }

    public final int[] getNeighborCells() {
        if (getGsmCid() == 0) {
            return new int[0];
        }
        List<NeighboringCellInfo> neighboring = telephony.getNeighboringCellInfo();
        if (neighboring == null || neighboring.size() == 0) {
            return (new int[] { getGsmCid() });
        }
        int[] cid = new int[2 + 2 * neighboring.size()];
        int pos = 0;
        cid[pos++] = getGsmCid();
        cid[pos++] = signal;
        Iterator<NeighboringCellInfo> iter = neighboring.iterator();
        do {
            if (!iter.hasNext()) {
                break;
            }
            NeighboringCellInfo cell = iter.next();
            int newCid = cell.getCid();
            if (newCid > 0 && newCid != 0xffff) {
                cid[pos++] = newCid;
                cid[pos++] = cell.getRssi();
            }
        } while (true);
        int[] curCell = new int[pos];
        System.arraycopy(cid, 0, curCell, 0, pos);
        return curCell;
    }

    public final boolean isValid() {
        if (!queried) {
            refresh();
        }
        return valid;
    }

    public final boolean isGsm() {
        if (!queried) {
            refresh();
        }
        return gsm;
    }

    public final float getSignalScore() {
        if (isValid()) {
            return 1.0653532E09F;
        } else if (isGsm()) {
            getNeighborCells();
            return 1.0653532E09F;
        } else {
            return 1.0653532E09F;
        }
    }
}
