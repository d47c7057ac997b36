/*
 * Runs one of two repeating jobs on a JellyfinWebActivity, picked by kind. Kind 0 checks the
 * license about once a minute through mainHandler. When the check fails, it marks the activity
 * active, pauses and blanks the web view, stops casting and shows the watcher's dialog. Any other
 * kind reads playback state from the web page about every 1.5 s through resumeHandler, for as long
 * as polling is on.
 */
package com.callanex.streamlab;

public final class ActivityTask implements Runnable {
    /**
     * 0 selects the license check; any other value selects playback sampling.
     */
    public final int kind;
    public final JellyfinWebActivity activity;

    public ActivityTask(JellyfinWebActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JellyfinWebActivity editorActivity = activity;
                // Without a networkWatcher no check runs, but the task still reschedules itself.
                if (editorActivity.networkWatcher != null) {
                    editorActivity.networkWatcher.verify(false);
                    if (!AppSettingsUtils.isLicenseValid(editorActivity.networkWatcher.activity)) {
                        editorActivity.active = true;
                        if (editorActivity.webView != null) {
                            editorActivity.webView.onPause();
                            editorActivity.webView.loadUrl("about:blank");
                        }
                        if (editorActivity.casting) {
                            editorActivity.stopCasting();
                        }
                        editorActivity.networkWatcher.showDialog(true);
                    }
                }
                // The task is reposted on every run, whether the check passed or failed, so one
                // posted task keeps checking every 60000 ms.
                editorActivity.mainHandler.postDelayed(this, 60000L);
                break;
            default:
                samplePlayback();
                break;
        }
    }

    private void samplePlayback() {
        JellyfinWebActivity editorActivity = activity;
        // Returning here skips the repost at the end, which ends the sampling loop; a new task has
        // to be posted to sample again.
        if (!editorActivity.polling || editorActivity.webView == null) {
            return;
        }
        // While casting, or with an empty serverBase, no script runs, but the loop still reposts
        // itself.
        if (!editorActivity.casting && !editorActivity.serverBase.isEmpty()) {
            // Reads the playing item id, position, duration and state from the page's video element.
            editorActivity.webView.evaluateJavascript("(function(){try{var v=document.querySelector('video');if(!v)return '{}';var s=v.currentSrc||v.src||'';var m=s.match(/\\/Videos\\/([0-9a-f-]{32,36})(?:[\\/?]|$)/i);if(!m)m=decodeURIComponent(location.href).match(/[?&#](?:id|itemId)=([0-9a-f-]{32,36})(?:[&#]|$)/i);return JSON.stringify({id:m?m[1]:'',time:v.currentTime,duration:v.duration,playing:!v.paused&&v.readyState>=2});}catch(e){return '{}';}})()",
                    new JellyfinScriptCallback(editorActivity, 1));
        }
        editorActivity.resumeHandler.postDelayed(this, 1500L);
    }
}
