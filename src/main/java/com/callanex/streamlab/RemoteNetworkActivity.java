package com.callanex.streamlab;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "远程组网": reach the home network through ZeroTier (network ID) or WireGuard (imported config)
 * with RemoteVpnService. The steps are RemoteActionTask actions; the service checks the licence
 * and keeps the shared status that this screen shows once a second while resumed.
 */
public final class RemoteNetworkActivity extends Activity {
    public static final int NO_FLAGS = 0;
    /** Request code of the system VPN consent screen. */
    public static final int REQUEST_VPN = 23;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The config store; configStore is the same object under the name DelayedAction uses. */
    public RemoteConfigStore appState;
    public RemoteConfigStore configStore;
    public EditText ztNetworkIdInput;
    public boolean wireGuardReady;
    public TextView wireGuardStatusView;
    public Button connectWireGuardButton;
    /** Incremented for each config load; an older load's result is ignored (BackgroundTask2). */
    public int loadGeneration;
    public TextView statusView;
    public TextView nodeView;
    public boolean resumed;
    /** Mode waiting for the VPN consent result. */
    public String pendingMode = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = new RemoteConfigStore(this, 0);
        configStore = appState;
        ThemePalette palette = AppSettingsUtils.getPalette(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(palette.backgroundColor);
        root.addView(label("远程组网", 22f, palette.textColor));
        statusView = label("", 16f, palette.textColor);
        root.addView(statusView);
        root.addView(button("断开", 0));

        root.addView(label("ZeroTier 网络 ID", 18f, palette.textColor));
        ztNetworkIdInput = new EditText(this);
        ztNetworkIdInput.setSingleLine(true);
        ztNetworkIdInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        ztNetworkIdInput.setText(getSharedPreferences("remote_network", MODE_PRIVATE).getString("zt_network", ""));
        root.addView(ztNetworkIdInput);
        nodeView = label("", 14f, palette.textSecondary);
        root.addView(nodeView);
        root.addView(button("保存并连接 ZeroTier", 3));

        root.addView(label("WireGuard", 18f, palette.textColor));
        // Nothing is read until a config has been stored.
        boolean stored = configStore.configFile().exists();
        wireGuardStatusView = label(stored ? "正在读取配置…" : "", 14f, palette.textSecondary);
        root.addView(wireGuardStatusView);
        root.addView(button("从文件导入 .conf", 4));
        root.addView(button("粘贴配置", 5));
        connectWireGuardButton = button("连接 WireGuard", 6);
        connectWireGuardButton.setEnabled(false);
        root.addView(connectWireGuardButton);
        root.addView(button("删除 WireGuard 配置", 7));
        root.addView(button("返回", 8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        if (stored) loadWireGuardConfig();
    }

    public final TextView label(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public final Button button(String text, int action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new ActionClick(new RemoteActionTask(this, action), 9));
        return button;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        refreshStatus();
    }

    @Override
    public final void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Shows the service's status; repeats every second while the screen is in front. */
    public final void refreshStatus() {
        handler.removeCallbacksAndMessages(null);
        String text = RemoteVpnService.statusText;
        String detail = RemoteVpnService.statusDetail;
        if (!detail.isEmpty()) text = text + "\n" + detail;
        if (RemoteVpnService.bytesIn > 0 || RemoteVpnService.bytesOut > 0) {
            text = text + String.format(Locale.ROOT, "\n↓ %d KB  ↑ %d KB", RemoteVpnService.bytesIn / 1024, RemoteVpnService.bytesOut / 1024);
        }
        statusView.setText(text);
        String node = getSharedPreferences("remote_network", MODE_PRIVATE).getString("zt_node", "");
        nodeView.setText(node.isEmpty() ? "" : "设备 ID：" + node);
        connectWireGuardButton.setEnabled(wireGuardReady && !RemoteVpnService.connecting);
        if (resumed) handler.postDelayed(new RemoteActionTask(this, 9), 1000L);
    }

    /** Reads the stored WireGuard config off the UI thread (DelayedAction kind 3). */
    public final void loadWireGuardConfig() {
        loadGeneration++;
        executor.execute(new DelayedAction(this, loadGeneration, 3));
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Starts the tunnel of mode ("zerotier" or "wireguard"), after the system VPN consent. */
    public final void connect(String mode) {
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            pendingMode = mode;
            startActivityForResult(consent, REQUEST_VPN);
            return;
        }
        startService(new Intent(this, RemoteVpnService.class)
                .setAction("com.callanex.streamlab.REMOTE_CONNECT").putExtra("mode", mode));
        handler.postDelayed(new RemoteActionTask(this, 9), 300L);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 22 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Read and stored on the executor (DispatchRunnable's import branch).
            executor.execute(new DispatchRunnable(this, 22, data.getData()));
        } else if (requestCode == REQUEST_VPN) {
            String mode = pendingMode;
            pendingMode = "";
            if (resultCode == RESULT_OK && !mode.isEmpty()) connect(mode);
            else showToast("未获得系统 VPN 授权");
        }
    }
}
