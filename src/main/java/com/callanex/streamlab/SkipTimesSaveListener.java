/*
 * Saves per-series intro and outro skip times entered in a dialog. Both fields must parse as whole
 * seconds in 0..900. The pair is then stored in the jellyfin_series_skip preferences under the key
 * from seriesPrefsKey, and it takes effect at once when that series is the one playing. Any
 * invalid field saves nothing and shows an error toast.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

public final class SkipTimesSaveListener implements DialogInterface.OnClickListener {
    public final JellyfinWebActivity activity;
    public final EditText introInput;
    public final EditText outroInput;
    public final String seriesKey;

    public SkipTimesSaveListener(JellyfinWebActivity activity, EditText introInput, EditText outroInput, String seriesKey) {
        this.activity = activity;
        this.introInput = introInput;
        this.outroInput = outroInput;
        this.seriesKey = seriesKey;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        EditText introInput = this.introInput;
        EditText outroInput = this.outroInput;
        String seriesKey = this.seriesKey;

        final JellyfinWebActivity activity = this.activity;
        try {
            int introSeconds = Integer.parseInt(introInput.getText().toString().trim());
            int outroSeconds = Integer.parseInt(outroInput.getText().toString().trim());
            // Out-of-range values reuse the NumberFormatException path, so they get the same toast
            // as non-numbers. For example, " 90 " trims to 90 and passes, while 901, -1 or an
            // empty field fails.
            if (introSeconds < 0 || introSeconds > 900 || outroSeconds < 0 || outroSeconds > 900) {
                throw new NumberFormatException();
            }
            String prefsKey = activity.seriesPrefsKey(seriesKey);
            // Stored as "<prefsKey>:intro" and "<prefsKey>:outro". Mode 0 is MODE_PRIVATE, and
            // apply writes in the background.
            activity.getSharedPreferences("jellyfin_series_skip", 0).edit().putInt(prefsKey + ":intro", introSeconds).putInt(prefsKey + ":outro", outroSeconds).apply();
            // When the edited series matches playingSeriesId, the new values also apply to the current
            // playback and the skip state is reset.
            if (seriesKey.equals(activity.playingSeriesId)) {
                activity.introSeconds = introSeconds;
                activity.outroSeconds = outroSeconds;
                activity.restored = false;
                activity.startupDone = false;
            }
            Toast.makeText(activity, "已保存本剧跳片头片尾设置", Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            Toast.makeText(activity, "请输入 0 到 900 的整数秒数", Toast.LENGTH_LONG).show();
        }
    }
}
