package com.callanex.streamlab;

import android.view.View;
import android.widget.AdapterView;

public final class SelectionListener implements android.widget.AdapterView.OnItemSelectedListener {
  @Override public final void onItemSelected(AdapterView paramAdapterView, View paramView,
      int paramInt, long paramLong) {
    // Kind 0 forwards to the MainActivity target; any other kind needs an i.c2_2 target.
    switch (kind) {
      case 0: {
        ((MainActivity) target).onSelectionChanged();
      } return;
      default: {
        // Position -1 means no row; otherwise the drop-down list's selection is unhidden when the
        // list exists.
        if (paramInt != -1) {
          i.q1_2 dropDownList = ((i.c2_2) target).h;
          if (dropDownList != null) dropDownList.setListSelectionHidden(false);
        }
      }
    }
  }

  private void ignoreSelection(AdapterView paramAdapterView) {
    
  }

  @Override public final void onNothingSelected(AdapterView paramAdapterView) {
    // Kind 0 cancels the pending actionC callback and clears lastKeyword.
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
  public SelectionListener(int paramInt, Object paramObject) {
    kind = paramInt;
    target = paramObject;
  }
}
