/*
 * Dialog confirm handler whose target is cast by mode. Mode 0 removes the saved theme, font and
 * zoom from a SettingsScreen and notifies its app state. Mode 1 closes a CompanionGrantActivity.
 * Any other mode deletes the stored config of a RemoteNetworkActivity and reloads it, unless
 * RemoteVpnService reports a connection in progress.
 */
package com.callanex.streamlab;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Object target;

    public final int mode;

    public ConfirmClickListener(int n, Object object) {
        this.mode = n;
        this.target = object;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        int n2 = this.mode;
        Object object = this.target;
        if (n2 != 0) {
            if (n2 != 1) {
                RemoteNetworkActivity remoteNetworkActivity = (RemoteNetworkActivity)object;
                if (RemoteVpnService.connecting) {
                    remoteNetworkActivity.showToast("\u8bf7\u5148\u65ad\u5f00\u8fde\u63a5");
                    return;
                }
                RemoteConfigStore store = remoteNetworkActivity.appState;
                // The file is deleted under the store's lock, so this cannot overlap other code
                // synchronizing on the same store.
                synchronized (store) {
                    store.configFile().delete();
                }
                remoteNetworkActivity.loadWireGuardConfig();
                return;
            }
            Activity activity = (CompanionGrantActivity)object;
            activity.finish();
            return;
        }
        ((SettingsScreen)object).prefs.edit().remove("ui_theme").remove("ui_font").remove("ui_zoom").apply();
        ((SettingsScreen)object).appState.onSettingChanged("appearance");
    }
}
