/*
 * Runs one action of the remote-network screen, chosen by the mode given at construction, so that
 * each button or delayed step can be posted as a plain Runnable. Actions cover stopping the VPN
 * service, import-result toasts, saving a ZeroTier network ID and connecting, picking or editing a
 * WireGuard config, connecting with it or deleting it, closing the screen, and refreshing status.
 * Mode 0 posts mode 9, which falls through to the default refresh.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;

public final class RemoteActionTask implements Runnable {
    public final int action;
    public final RemoteNetworkActivity activity;

    public RemoteActionTask(RemoteNetworkActivity activity, int mode) {
        action = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                RemoteNetworkActivity activity = this.activity;
                Intent startIntent = new Intent(activity, RemoteVpnService.class);
                // The stop is sent to the service as an intent action, and the status refresh runs
                // as mode 9 after 300 ms rather than straight away.
                activity.startService(startIntent.setAction("com.callanex.streamlab.REMOTE_STOP"));
                activity.handler.postDelayed(new RemoteActionTask(activity, 9), 300L);
                return;
            }
            case 1: {
                RemoteNetworkActivity activity = this.activity;
                activity.showToast("配置导入成功");
                // Reloads the stored config after a successful import.
                activity.loadWireGuardConfig();
                return;
            }
            case 2: {
                RemoteNetworkActivity activity = this.activity;
                activity.showToast("配置导入失败，请检查文件内容");
                return;
            }
            case 3: {
                RemoteNetworkActivity activity = this.activity;
                String value = activity.ztNetworkIdInput.getText().toString().trim();
                // An invalid ID only sets a field error; nothing is saved and no connection
                // starts.
                if (!RemoteConfigStore.isValidNetworkId(value)) {
                    activity.ztNetworkIdInput.setError("请输入 16 位十六进制网络 ID");
                } else {
                    RemoteConfigStore state = activity.appState;
                    if (!RemoteConfigStore.isValidNetworkId(value)) {
                        throw new IllegalArgumentException();
                    }
                    // Stored lowercased under zt_network; apply writes in the background while
                    // connect runs right after.
                    state.context.getSharedPreferences("remote_network", 0).edit()
                            .putString("zt_network", value.toLowerCase(Locale.ROOT)).apply();
                    activity.connect("zerotier");
                }
                return;
            }
            case 4:
                // Accepts any openable file; the pick comes back to the activity's
                // onActivityResult with request code 22.
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), 22);
                return;
            case 5: {
                RemoteNetworkActivity activity = this.activity;
                // Editing is refused while a connection is in progress.
                if (RemoteVpnService.connecting) {
                    activity.showToast("请先断开连接再修改配置");
                } else {
                    EditText input = new EditText(activity);
                    input.setGravity(48);
                    input.setMinLines(10);
                    input.setMaxLines(18);
                    input.setHint("[Interface]\nPrivateKey = ...\nAddress = ...\n\n[Peer]\nPublicKey = ...\nEndpoint = ...\nAllowedIPs = ...");
                    // The visible-password variation turns off suggestions and autocorrect for the
                    // key text.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Caps the pasted config at 131072 characters.
                    InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(131072);
                    input.setFilters(new InputFilter[] {lengthFilter});
                    DialogBuilder builder = new DialogBuilder(activity);
                    builder.applyTitle("导入 WireGuard 配置");
                    builder.setView(input);
                    AlertDialog dialog = builder.setPositiveButton("保存", null)
                            .setNegativeButton("取消", null)
                            .create();
                    // getButton returns null until the dialog is shown, and replacing the button's
                    // listener stops the default dismiss, so DialogClickListener decides when the
                    // dialog closes.
                    dialog.show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                            new DialogClickListener(activity, input, dialog, 5));
                }
                return;
            }
            case 6: {
                RemoteNetworkActivity activity = this.activity;
                // Connecting needs a config already marked ready.
                if (!activity.wireGuardReady) {
                    activity.showToast("请先导入有效的 WireGuard 配置");
                } else {
                    activity.connect("wireguard");
                }
                return;
            }
            case 7: {
                RemoteNetworkActivity activity = this.activity;
                DialogBuilder builder = new DialogBuilder(activity);
                builder.applyTitle("删除 WireGuard 配置");
                builder.setMessage("连接断开后才能删除。删除后需重新导入密钥。");
                // The deletion itself runs in ConfirmClickListener with mode 2.
                builder.setPositiveButton("删除", new ConfirmClickListener(2, activity));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            }
            case 8:
                activity.finish();
                return;
            // Mode 9 from case 0 and any unknown mode land here.
            default:
                activity.refreshStatus();
                return;
        }
    }
}
