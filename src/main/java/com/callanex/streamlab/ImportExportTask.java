/*
 * Reads a backup from a Uri in two steps. The (int, Uri) constructor gives kind 0, which runs
 * first. If id equals 31, kind 0 opens the backup-password dialog. Otherwise it shows a progress
 * indicator and queues a kind-1 task on the manager's executor, carrying the progress id. Kind 1
 * reads every byte, checks whether the payload is encrypted, and posts the result or the failure
 * to the main handler.
 */
package com.callanex.streamlab;

import android.net.Uri;
import android.os.Handler;

import java.io.InputStream;

final public class ImportExportTask implements Runnable {
  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        {
          if (id == 31) {
            manager.showBackupPasswordDialog("备份密码（可留空）", false, new ListItemAction(
              manager, 1, uri));
          } else {
            // This local id shadows the field and is the progress handle passed to the kind-1
            // task.
            int id = manager.showProgress("读取备份");
            manager.executor.execute(new ImportExportTask(
              manager, uri, id));
          }
        }
        
      } break;
      default: {
        
        {
          Handler h = manager.mainHandler;
          // Any exception from opening or reading is posted as BackupFailureTask, so failures are
          // reported on the main thread rather than thrown on the executor.
          try {
            byte[] payload;
            // try-with-resources closes the stream even when reading fails.
            try (InputStream in =
                ((MainActivity) manager.activity).getContentResolver().openInputStream(uri)) {
              payload = BackupFormat.readAllBytes(in);
            }
            boolean encrypted = BackupFormat.isEncrypted(payload);
            h.post(new BackgroundTask2(manager, id, encrypted,
              payload, 0));
          } catch (Exception ex) {
            h.post(new BackupFailureTask(manager, id, ex, 0));
          }
        }
        
      } break;
    }
  }

  private final Uri uri;
  private final int id;
  private final int kind;
  private final ParentLockManager manager;
  /**
   * The parameter order alone picks the kind: (int, Uri) builds kind 0, and (Uri, int) builds kind
   * 1.
   */
  public ImportExportTask(ParentLockManager paramParentLockManager, int paramInt, Uri paramUri) {
    kind = 0;
    manager = paramParentLockManager;
    id = paramInt;
    uri = paramUri;
  }

  public ImportExportTask(ParentLockManager paramParentLockManager, Uri paramUri, int paramInt) {
    kind = 1;
    manager = paramParentLockManager;
    uri = paramUri;
    id = paramInt;
  }
}
