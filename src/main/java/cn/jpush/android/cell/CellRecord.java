package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord {

	private static final String formatPattern;
	private int cellId;
	private int mcc;
	private double latitude;
	private double longitude;
	private int systemId;
	private int networkId;
	private String type;

	// Decodes the format pattern used by toString()
	static {
		char[] chars = "".toCharArray();
		for (int j = 0; j < chars.length; j++) {
			char c = chars[j];
			switch (j % 5) {
			case 0:
				c = (char) (c ^ 96);
				break;
			case 1:
				c = (char) (c ^ 84);
				break;
			case 2:
				c = (char) (c ^ 68);
				break;
			case 3:
				c = (char) (c ^ 22);
				break;
			case 4:
				c = (char) (c ^ 34);
				break;
			}
			chars[j] = c;
		}
		formatPattern = (new String(chars)).intern();
	}

	public final int getCellId() {
		return cellId;
	}

	public final void setCellId(int cellId) {
		this.cellId = cellId;
	}

	public final void setType(String type) {
		this.type = type;
	}

	public final JSONArray toJsonArray() {
		JSONArray arr = new JSONArray();
		JSONObject obj = null;
		try {
			obj = new JSONObject(toString());
			arr.put(obj);
		} catch (JSONException e) {
			CellRecord.class.getSimpleName();
			e.getMessage();
			Logger.debug();
			return null;
		}
		return  arr;
	}

	public final void setMcc(int mcc) {
		this.mcc = mcc;
	}

	public final void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public final void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	@Override
	public String toString() {
		try {
			return String.format(formatPattern, cellId, mcc, networkId,
					systemId, type, latitude, longitude);
		} catch (Exception e) {
			return "";
		}
	}
}
