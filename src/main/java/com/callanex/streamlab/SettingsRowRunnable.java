/*
 * Maps a settings row index to its action on SettingsScreen. Most kinds pass a key to
 * appState.select or open a named page with showPage. Kind 13 asks for confirmation before
 * resetting appearance. Kind 15 needs the existing parent PIN first. Kind 17 closes the dialog
 * before selecting "relock". Any value not listed, negatives included, opens the language page.
 */
package com.callanex.streamlab;

final public class SettingsRowRunnable implements Runnable {
  @Override @SuppressWarnings("unchecked,unused") public final void run() {
    switch (kind) {
      case 0: screen.appState.select("decoder"); break;
      case 1: screen.appState.select("resize"); break;
      case 2: screen.appState.select("tracks"); break;
      case 3: screen.appState.select("brightness"); break;
      case 4: screen.showPage("sources"); break;
      case 5: screen.showPage("advanced_playback"); break;
      case 6: screen.appState.select("pip_permission"); break;
      case 7: screen.showPage("theme"); break;
      case 8: screen.showPage("font"); break;
      case 9: screen.showPage("zoom"); break;
      case 10: screen.appState.select("view"); break;
      case 11: screen.appState.select("sort"); break;
      case 12: screen.showPage("home_groups"); break;
      // The reset runs only from the positive button, through ConfirmClickListener kind 0. The
      // negative button has a null listener and simply closes the dialog.
      case 13: {MainActivity activity = screen.activity;
                DialogBuilder c = new DialogBuilder(activity);
                         c.setTitle(StringResources.localize(activity, "恢复默认外观"));
                         c.setMessage(StringResources.localize(activity, "仅重置主题、文字大小和界面缩放。"))
                          .setPositiveButton(StringResources.localize(activity, "恢复"), new ConfirmClickListener(0, screen))
                          .setNegativeButton(StringResources.localize(activity, "取消"), null).show();
               
            } break;
      case 14: screen.showPage("playback"); break;
      case 15: {
                // The PIN prompt runs first. After it, DispatchRunnable kind 19 receives the
                // SettingsNavigator kind 9 to continue with.
                ParentLockManager lock = screen.parentLock;
                SettingsNavigator onVerified = new SettingsNavigator(screen, 9);
                lock.requestParentPin("请输入原家长PIN", true, new DispatchRunnable(lock, 19, onVerified), null);
              } break;
      case 16: screen.showPage("editor"); break;
      // The screen dialog is dismissed before "relock" is selected.
      case 17: screen.dialog.dismiss(); screen.appState.select("relock"); break;
      case 18: screen.appState.select("backup_export"); break;
      case 19: screen.appState.select("backup_import"); break;
      case 20: screen.appState.select("online_update"); break;
      case 21: screen.appState.select("crashes"); break;
      case 22: screen.appState.select("diagnostics"); break;
      case 23: screen.appState.select("logos"); break;
      case 24: screen.appState.select("clear_recent"); break;
      case 25: screen.appState.select("remote_network"); break;
      case 26: screen.appState.select("clear_favorites"); break;
      case 27: screen.appState.select("licenses"); break;
      case 28: screen.appState.select("capabilities"); break;
      default: screen.showPage("language"); break;
    }
  }

  private final int kind;
  private final SettingsScreen screen;
  public SettingsRowRunnable(SettingsScreen paramScreen, int paramInt) {
    kind = paramInt;
    screen = paramScreen;
  }
}
