/*
 * Handles a tap on one device in a device list by opening a second confirmation dialog. The tapped
 * index which selects the message from names and is passed on with ids, the token and the label to
 * ChoiceClickListener2, which runs when the positive button is pressed.
 */
package com.callanex.streamlab;

import android.content.DialogInterface;

import org.json.JSONArray;

public final class DeviceUnbindClickHandler implements DialogInterface.OnClickListener {

  public final ActionOverlay owner;

  public final String[] names;

  public final JSONArray ids;

  public final String deviceToken;

  public final String deviceLabel;

  public DeviceUnbindClickHandler(
      ActionOverlay owner,
      String[] names,
      JSONArray ids,
      String deviceToken,
      String deviceLabel) {
    this.owner = owner;
    this.names = names;
    this.ids = ids;
    this.deviceToken = deviceToken;
    this.deviceLabel = deviceLabel;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    ActionOverlay owner = this.owner;
    DialogBuilder builder = new DialogBuilder(owner.activity);
    builder.setTitleText("解绑设备");
    // Cancel is given a null listener, so pressing it only closes the dialog.
    builder
        .setMessage(names[which])
        .setNegativeButton("取消", null)
        .setPositiveButton(
            "确认解绑",
            new ChoiceClickListener2(owner, ids, which, deviceToken, deviceLabel))
        .show();
  }
}
