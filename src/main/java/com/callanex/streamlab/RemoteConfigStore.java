package com.callanex.streamlab;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Settings of the remote network: the WireGuard wg-quick config (a private file; it holds the
 * private key, so it is kept out of backups) and, through context, the "remote_network"
 * preferences of ZeroTier (zt_network, zt_node). Callers lock on the store around file access.
 */
public final class RemoteConfigStore {
    public final Context context;
    public final int mode;

    public RemoteConfigStore(Context context, int mode) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.mode = mode;
    }

    /** The stored WireGuard config file. */
    public File configFile() {
        return new File(context.getNoBackupFilesDir(), "remote_network/wireguard.conf");
    }

    /** Parses the stored config; throws when there is none or it is invalid. */
    public Config loadConfig() throws Exception {
        try (InputStream in = new FileInputStream(configFile())) {
            return Config.parse(in);
        }
    }

    /** A ZeroTier network ID is 16 hex digits. */
    public static boolean isValidNetworkId(String networkId) {
        return networkId != null && networkId.matches("[0-9a-fA-F]{16}");
    }

    /** The status line shown for a stored config: addresses, peers and their endpoints. */
    public static String describe(Config config) {
        StringBuilder text = new StringBuilder("已导入 WireGuard 配置");
        StringBuilder addresses = new StringBuilder();
        for (InetNetwork address : config.getInterface().getAddresses()) {
            if (addresses.length() > 0) addresses.append(", ");
            addresses.append(address);
        }
        if (addresses.length() > 0) text.append("\n地址：").append(addresses);
        for (Peer peer : config.getPeers()) {
            text.append("\n对端：").append(peer.getEndpoint().isPresent() ? peer.getEndpoint().get().toString() : "无 Endpoint");
        }
        return text.toString();
    }

    /** Stores a config read from a file; it is parsed first, so an invalid one changes nothing. */
    public void importConfig(String text) throws Exception {
        submit(text);
    }

    /** Stores a pasted config after parsing it; the file is replaced atomically. */
    public synchronized void submit(String text) throws Exception {
        Config.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        File file = configFile();
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建配置目录");
        AppInitializer.writeFileAtomically(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
