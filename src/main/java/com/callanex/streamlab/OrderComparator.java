/*
 * Orders two kinds of items with one comparator. Kind 0 compares MediaCodecInfo values by the rank
 * DeviceHelper.decideDecoder gives under the stored mode. Any other kind compares Map.Entry values
 * by natural string order, reversed in mode 2. Elements must match the kind, or the casts throw.
 */
package com.callanex.streamlab;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

import java.util.Comparator;
import java.util.Map;

public final class OrderComparator implements Comparator {

  public final int kind;

  public final int order;

  /**
   * The sort mode comes first and the kind second, the reverse of the field order.
   */
  public OrderComparator(int sortMode, int kind) {
    this.kind = kind;
    this.order = sortMode;
  }

  // Sort mode 2 sorts names in descending order.
  @Override
  public final int compare(Object o1, Object o2) {
    int kind = this.kind;
    int order = this.order;
    switch (kind) {
      case 0:
        {
          // Kind 0 ranks items by the value DeviceHelper.decideDecoder returns under the stored sort
          // mode.
          MediaCodecInfo codec1 = (MediaCodecInfo) o1;
          MediaCodecInfo codec2 = (MediaCodecInfo) o2;
          return Integer.compare(
              DeviceHelper.decideDecoder(order, codec1.hardwareAccelerated, codec1.softwareOnly),
              DeviceHelper.decideDecoder(order, codec2.hardwareAccelerated, codec2.softwareOnly));
        }
      default:
        {
          Map.Entry entry1 = (Map.Entry) o1;
          Map.Entry entry2 = (Map.Entry) o2;
          int compare =
              PlaylistUtils.compareNatural((String) entry1.getValue(), (String) entry2.getValue());
          // Example: compareNatural returns 3; mode 2 gives -3 and any other mode gives 3.
          return order == 2 ? -compare : compare;
        }
    }
  }
}
