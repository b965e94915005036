package com.seltavio.pushups.backup;

/**
 * One finished workout as kept in the backup table and handed to Google Fit: when it started, when
 * it ended and how many push-ups it held.
 */
public class BackupRecord {
	private long startTime;
	private long endTime;
	private int count;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
