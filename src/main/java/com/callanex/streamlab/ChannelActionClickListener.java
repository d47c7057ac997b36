/*
 * Puts one channel's data into text and hands it to AppInitializer.copyChannelInfo, along with a
 * flag and the callback. Kind 0 passes the channel name with the flag false. Kind 1 builds a
 * one-entry M3U playlist. Any other kind passes the stream URL with the flag true.
 */
package com.callanex.streamlab;

import android.view.View;

final public class ChannelActionClickListener implements android.view.View.OnClickListener {
  @Override public final void onClick(View v) {
    switch (kind) {
      case 0: {
        {
          AppInitializer.copyChannelInfo(activity, channel.name, false, callback);
        }
        
      } break;
      case 1: {
        {
          // The header and the EXTINF line carry the channel fields as attributes, then a comma
          // and the display name. stripNewlines keeps each value on one line, since a line break
          // would split the entry.
          StringBuilder b = new StringBuilder("#EXTM3U\n#EXTINF:-1")
            .append(DeviceHelper.htmlAttr("tvg-id", channel.subtitle))
            .append(DeviceHelper.htmlAttr("tvg-name", channel.tag))
            .append(DeviceHelper.htmlAttr("tvg-logo", channel.extra))
            .append(DeviceHelper.htmlAttr("group-title", channel.group))
            .append(',')
            .append(DeviceHelper.stripNewlines(channel.name))
            .append('\n');
          String userAgent = channel.key;
          // The user-agent option line is written only when the key is set; null or empty adds
          // nothing.
          if (userAgent != null && !userAgent.isEmpty()) {
            b.append("#EXTVLCOPT:http-user-agent=")
             .append(DeviceHelper.stripNewlines(userAgent))
             .append('\n');
          }
          String referrer = channel.note;
          if (referrer != null && !referrer.isEmpty()) {
            b.append("#EXTVLCOPT:http-referrer=")
             .append(DeviceHelper.stripNewlines(referrer))
             .append('\n');
          }
          // The URL line goes last, after any option lines. For example, a channel with no agent
          // or referrer yields the header line, the EXTINF line, then the URL line.
          String bundle = b.append(DeviceHelper.stripNewlines(channel.url)).append('\n').toString();
          AppInitializer.copyChannelInfo(activity, bundle, true, callback);
        }
        
      } break;
      default: {
        AppInitializer.copyChannelInfo(activity, channel.url, true, callback);
      } break;
    }
  }

  private final ChannelInfo channel;
  private final MainActivity activity;
  private final ItemAvailabilityCheck callback;
  private final int kind;
  public ChannelActionClickListener(MainActivity paramMainActivity, ChannelInfo paramChannelInfo,
      ItemAvailabilityCheck paramItemAvailabilityCheck, int paramInt) {
    kind = paramInt;
    activity = paramMainActivity;
    channel = paramChannelInfo;
    callback = paramItemAvailabilityCheck;
  }
}
