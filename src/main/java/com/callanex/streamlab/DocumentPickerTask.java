/*
 * Opens a system document screen from ParentLockManager's activity: mode 0 asks where to save a
 * new .slbackup file named from the current time to the minute, using request code 31, and any
 * other mode opens a picker for any file type with request code 32. When no app can handle the
 * request, the message goes to showError.
 */
package com.callanex.streamlab;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 打开系统文件保存（mode 0）或文件选择界面 */
public final class DocumentPickerTask implements Runnable {
	public final int mode;
	public final ParentLockManager host;

	public DocumentPickerTask(ParentLockManager host, int mode) {
		this.mode = mode;
		this.host = host;
	}
	@Override public void run() {
		ParentLockManager pl = host;
		switch (mode) {
			case 0 -> {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
						.setType("application/octet-stream")
						.addCategory(Intent.CATEGORY_OPENABLE)
						.putExtra(Intent.EXTRA_TITLE,
								"StreamLab-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date())
										+ ".slbackup");
				try {
					((MainActivity) pl.activity).startActivityForResult(intent, 31);
				} catch (ActivityNotFoundException e) {
					pl.showError("系统未提供文件保存界面");
				}
			}
			default -> {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
						.setType("*/*")
						.addCategory(Intent.CATEGORY_OPENABLE);
				try {
					((MainActivity) pl.activity).startActivityForResult(intent, 32);
				} catch (ActivityNotFoundException e) {
					pl.showError("系统未提供文件选择界面");
				}
			}
		}
	}
}
