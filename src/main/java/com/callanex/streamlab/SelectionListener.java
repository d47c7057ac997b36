/*
 * Relays selection events to MainActivity for kind 0; all other kinds ignore both events. For kind
 * 0, target must be a MainActivity, or the casts throw.
 */
package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionListener implements android.widget.AdapterView.OnItemSelectedListener {
  @Override public final void onItemSelected(AdapterView paramAdapterView, View paramView,
      int paramInt, long paramLong) {
    // Kind 0 forwards to the MainActivity target; other kinds do nothing.
    switch (kind) {
      case 0: {
        ((MainActivity) target).onSelectionChanged();
      } return;
      default: break;
    }
  }

  private void ignoreSelection(AdapterView paramAdapterView) {
    
  }

  /**
   * Losing the selection cancels any queued actionC on the main handler and clears lastKeyword to
   * empty. A later selection therefore starts without a stale keyword or a pending action.
   */
  @Override public final void onNothingSelected(AdapterView paramAdapterView) {
    switch (kind) {
      case 0: {
        {
          ((MainActivity) target).mainHandler.removeCallbacks(((MainActivity) target).actionC);
          ((MainActivity) target).lastKeyword = "";
        }
        
      } break;
      default: break;
    }
  }

  private final int kind;
  private final Object target;
  /**
   * The target is stored untyped; only kind 0 casts it.
   */
  public SelectionListener(int paramInt, Object paramObject) {
    kind = paramInt;
    target = paramObject;
  }
}
