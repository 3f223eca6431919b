/*
 * A parsed message; parse sets immediate to true when it is absent.
 */
package cn.jpush.android.data;

public class PushMessage extends DownloadInfo {
	public boolean immediate;
	public boolean dispatched;
}
