package cn.jpush.android.data;

import java.io.Serializable;

// A file that a push message asks to download, and the state of its download
public class DownloadInfo implements Serializable {
	public String messageId;
	public String title;
	public String notificationText;
	public String url;
	public String filePath;
	public boolean silent;
	public boolean media;
	public boolean rich;
	public boolean autoResume;
	public boolean skipDownload;
	public boolean needReport;
	public int downloadState;

	public String getFilePath() {
		return filePath;
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isAppDownload() {
		return false;
	}

	public boolean isMediaDownload() {
		return media;
	}

	public boolean hasRichContent() {
		return rich;
	}
}
