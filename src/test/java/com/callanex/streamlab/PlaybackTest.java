/*
 * Plays channels from a three-entry playlist served by the JDK's HttpServer on a loopback port.
 * setUp starts the server, which logs each request's path, User-Agent and Referer and answers .wav
 * paths with a silent WAV and every other path with 503; it then builds MainActivity, lets it
 * settle and loads the playlist resolved against the server's base address. idle moves only the
 * main looper's clock, while await mixes it with real sleeps so the player's own thread keeps up.
 * The tests cover headers, track choice, the surface switch, fullscreen and channel stepping,
 * retries on 503, and touch gestures; tearDown releases any player left and stops the server.
 */
package com.callanex.streamlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Playing channels of a loopback playlist. The licence stays invalid: the tests start behind the forced
 * activation dialog, and the watchdog's check a minute after the start stops playback again.
 */
@RunWith(RobolectricTestRunner.class)
public final class PlaybackTest {
    /**
     * Copy-on-write because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private MainActivity activity;

    /** 30 s of 8 kHz mono 16-bit silence: PCM that media3 plays without a codec. */
    private static byte[] wav() {
        // 30 s × 8000 samples/s × 2 bytes per sample = 480000 data bytes.
        int data = 480000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + data; the fmt chunk gives length 16, format 1 (PCM), 1 channel, 8000
        // Hz, 16000 bytes/s (8000 × 2), block align 2 and 16 bits. The data bytes stay zero, which
        // is silence.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        byte[] wav = wav();
        // Port 0 takes a free port, read back when the base address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // An absent header is appended as "null", so each entry always has three
            // space-separated parts.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + exchange.getRequestHeaders().getFirst("Referer"));
            boolean ok = path.endsWith(".wav");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 sends the 503 with no body, so only .wav paths ever get data.
            exchange.sendResponseHeaders(ok ? 200 : 503, ok ? wav.length : -1);
            if (ok) try (OutputStream out = exchange.getResponseBody()) { out.write(wav); }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets launch-time work settle before channels are set.
        idle(4000);
        // Only the first entry carries user-agent and referrer options; bad.ts is channel 2 and
        // always gets 503.
        activity.setChannels(PlaylistParser.parse("#EXTM3U\n#EXTINF:-1,一台\n#EXTVLCOPT:http-user-agent=TestUA/1\n"
                + "#EXTVLCOPT:http-referrer=http://ref.example/\none.wav\n#EXTINF:-1,二台\ntwo.wav\n"
                + "#EXTINF:-1,坏台\nbad.ts\n", base), false);
        idle(100);
    }

    @After
    public void tearDown() {
        // The player may already be gone, as the watchdog releases it in the first test.
        if (activity.player != null) activity.releasePlayer();
        server.stop(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets the main looper run in 100 ms steps until done, each step also 100 ms of real time, so the player's own
     * thread gets as long as the clock says, however busy the machine is.
     */
    private void await(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; !done.getAsBoolean(); t += 100) {
            // The status text in the message shows where playback was when time ran out.
            assertTrue("timed out at " + activity.castStatusLabel.getText(), t < maxMs);
            idle(100);
            Thread.sleep(100);
        }
    }

    @Test
    public void choosingAChannelPlaysItsUrlWithItsHeaders() throws Exception {
        // Behind the check: the activation dialog forced at launch is gone once the check has passed.
        activity.actionOverlay.dialog.dismiss();
        // Item 0 is 一台, the entry with the header options.
        activity.channelGrid.performItemClick(null, 0, 0);
        await(() -> activity.player != null && activity.player.isPlaying(), 20000);
        // The request must carry the user agent and referrer from that entry's EXTVLCOPT lines.
        assertTrue(requests.contains("/one.wav TestUA/1 http://ref.example/"));
        assertEquals(Player.STATE_READY, activity.player.getPlaybackState());

        // The audio track menu lists the WAV's track; choosing it sets an override on the player.
        new ChoiceDialogListener(activity, 5).onClick(null, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Choosing the track leaves exactly one override in the player's track-selection
        // parameters.
        assertEquals(1, activity.player.getTrackSelectionParameters().overrides.size());
        // TextureView output: a new player in a new PlayerView with a TextureView, which keeps the resize mode.
        new MainActionRunnable(activity, 8).run();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.playerView.getResizeMode());
        // Robolectric's audio track may take the 30 s far faster than real time: the rebuilt player starts from the top.
        activity.player.seekTo(0);
        // Selection 1 is the TextureView output, as the check below confirms.
        activity.surfaceSpinner.setSelection(1);
        idle(100);
        assertTrue(activity.playerView.getVideoSurfaceView() instanceof TextureView);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.playerView.getResizeMode());
        await(() -> activity.player.isPlaying(), 20000);

        // 全屏 under the player enters fullscreen; a second tap leaves it, and so does back.
        View screen = activity.getWindow().getDecorView();
        Ui.tap(screen, "全屏");
        assertTrue(activity.isFullscreenMode());
        Ui.tap(screen, "全屏");
        assertFalse(activity.isFullscreenMode());
        Ui.tap(screen, "全屏");
        activity.onBackPressed();
        assertFalse(activity.isFullscreenMode());

        // 下一台 follows the list the channel was chosen from: all channels, then 最近观看 (二台, 一台), wrapping.
        Ui.tap(screen, "下一台");
        assertEquals("二台", activity.currentChannel.name);
        Ui.tap(activity.groupColumn, "最近观看");
        activity.channelGrid.performItemClick(null, 0, 0);
        Ui.tap(screen, "下一台");
        assertEquals("一台", activity.currentChannel.name);
        Ui.tap(screen, "下一台");
        assertEquals("二台", activity.currentChannel.name);
        Ui.tap(screen, "上一台");
        assertEquals("一台", activity.currentChannel.name);

        // The licence is still invalid: the watchdog's check a minute after the start stops playback and shows the dialog again.
        idle(60_000);
        assertNull(activity.player);
        assertTrue(activity.actionOverlay.dialog.isShowing());
    }

    @Test
    public void http503IsRetriedThreeTimesWithCountdownThenGivenUp() throws Exception {
        // Auto-reconnect waits for a network with internet access.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Channel 2 is bad.ts, which the server always answers with 503.
        activity.playChannel(activity.channels.get(2));
        await(() -> activity.retryState.attempt == 1, 20000);
        // One second in, the countdown to the first retry shows 1 or 2 s.
        idle(1000);
        // The watchdog counts down to the 2 s of the first retry.
        assertTrue(activity.castStatusLabel.getText().toString().matches("连接中断 · [12]秒后重连（1/3）"));
        // Each later attempt gets its own 30 s budget, since the waits before retries add up.
        await(() -> activity.retryState.attempt == 2, 30000);
        await(() -> activity.retryState.attempt == 3, 30000);
        await(() -> activity.retryState.exhausted, 30000);
        assertEquals("播放连接中断 · 已停止自动重连", activity.castStatusLabel.getText().toString());
        // Giving up leaves the player in place; only the status text changes.
        assertNotNull(activity.player);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        View view = activity.playerView;
        // Down at the start, one move to the end and up there, 10 ms apart; a single move step is
        // all the gesture handling receives.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void verticalDragsSetBrightnessOnTheLeftAndVolumeOnTheRightAndSwipesChangeChannel() {
        float w = activity.playerView.getWidth(), h = activity.playerView.getHeight();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward drag over 60% of the height on the left quarter sets brightness to full, 1.0,
        // and leaves volume alone.
        drag(w / 4, h * 0.8f, w / 4, h * 0.2f);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // An upward drag on the right quarter raises the volume without touching brightness.
        drag(w * 3 / 4, h * 0.5f, w * 3 / 4, h * 0.3f);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // Sideways: the next channel (the first, as none plays yet).
        drag(w * 0.1f, h / 2, w * 0.9f, h / 2);
        // Position 0 means the sideways swipe started the first channel.
        assertEquals(0, activity.channelGrid.getSelectedItemPosition());
    }
}
