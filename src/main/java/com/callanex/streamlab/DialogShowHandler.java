/*
 * Styles a channel dialog once it is shown and wires its three buttons to one channel action.
 * Buttons exist only after show, and a listener set directly on a button replaces the dialog's
 * automatic dismissal. The negative, neutral and positive buttons (-2, -3, -1) map to
 * ChannelActionClickListener modes 0, 1 and 2.
 */
package com.callanex.streamlab;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowHandler implements DialogInterface.OnShowListener {
  public final AlertDialog dialog;
  public final MainActivity activity;
  public final ChannelInfo channel;
  public final ItemAvailabilityCheck action;

  public DialogShowHandler(AlertDialog alertDialog, MainActivity mainActivity, ChannelInfo channel, ItemAvailabilityCheck channelInfoAction) {
    this.dialog = alertDialog;
    this.activity = mainActivity;
    this.channel = channel;
    this.action = channelInfoAction;
  }

  @Override
  public final void onShow(DialogInterface dialogInterface) {
    AlertDialog alertDialog = this.dialog;
    DialogBuilder.styleDialog(alertDialog);

    alertDialog.getButton(-2).setOnClickListener(new ChannelActionClickListener(this.activity, this.channel, this.action, 0));
    alertDialog.getButton(-3).setOnClickListener(new ChannelActionClickListener(this.activity, this.channel, this.action, 1));
    alertDialog.getButton(-1).setOnClickListener(new ChannelActionClickListener(this.activity, this.channel, this.action, 2));
  }
}
