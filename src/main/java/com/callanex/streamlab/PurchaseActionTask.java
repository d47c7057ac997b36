/*
 * Carries out one purchase-screen action chosen by kind. The actions show a feature summary, open
 * the purchase page in a browser with a QR dialog as fallback, show QR, activation or contact
 * dialogs, open the companion download screen, query an order, copy a support contact, list the
 * orders stored on this device, or close the activity. The order list is read from the activity's
 * preferences, and each entry is decrypted with StreamHelpers.decryptString before its id and plan
 * are shown.
 */
package com.callanex.streamlab;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class PurchaseActionTask implements Runnable {
    public final int kind;
    public final PurchaseActivity activity;

    public PurchaseActionTask(PurchaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void run() {
        int kind = this.kind;
        PurchaseActivity activity = this.activity;
        switch (kind) {
            case 0: {
                DialogBuilder builder = new DialogBuilder(activity);
                builder.applyTitle("StreamLab · 软件特点");
                builder.setMessage("• M3U 直播列表、EPG 节目指南、收藏与频道管理。\n"
                                + "• Google Cast / DLNA 直播投屏。\n"
                                + "• ZeroTier / WireGuard 异地组网入口。\n"
                                + "• 家长控制、分组管理、画中画、备份还原与多语言。\n\n"
                                + "本软件不附带影视资源、付费频道或网盘会员。实际播放能力取决于设备和片源。")
                        .setPositiveButton("知道了", null).show();
                break;
            }
            case 1: {
                Uri uri = Uri.parse("https://store.example:16668/buy/?product=streamlab");
                // When no installed app can handle the browsable view intent, the purchase QR
                // dialog is shown instead.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)); }
                catch (android.content.ActivityNotFoundException ignored) { activity.showPurchaseQrDialog(); }
                break;
            }
            case 2: {
                activity.showPurchaseQrDialog();
                break;
            }
            case 3: {
                activity.showActivationDialog();
                break;
            }
            case 4: {
                activity.startActivity(new Intent(activity, CompanionDownloadActivity.class));
                break;
            }
            case 5: {
                activity.showContactQrDialog("StreamLab · 添加微信领取赠品");
                break;
            }
            case 6: {
                // Kinds 6 and 9 both query the order and differ only in the boolean they pass.
                activity.queryOrder(true);
                break;
            }
            case 7: {
                android.content.ClipboardManager manager = (android.content.ClipboardManager)
                        activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(android.content.ClipData.newPlainText("客服QQ", "123456789"));
                Toast.makeText(activity, "客服QQ已复制", Toast.LENGTH_SHORT).show();
                break;
            }
            case 8: {
                activity.showContactQrDialog("StreamLab · 客服微信");
                break;
            }
            case 9: {
                activity.queryOrder(false);
                break;
            }
            case 10: {
                org.json.JSONArray history;
                try {
                    // The "history" key holds a JSON array of encrypted strings. It defaults to an
                    // empty array, so a missing key produces an empty list dialog and no error.
                    history = new org.json.JSONArray(activity.prefs.getString("history", "[]"));
                    String[] labels = new String[history.length()];
                    for (int index = 0; index < labels.length; index++) {
                        // Each entry decrypts to a JSON object. optString turns a missing field
                        // into an empty string, so an entry with only an id shows as the id
                        // followed by " · ".
                        org.json.JSONObject order = new org.json.JSONObject(StreamHelpers.decryptString(history.getString(index)));
                        labels[index] = order.optString("id") + " · " + order.optString("plan");
                    }
                    DialogBuilder builder = new DialogBuilder(activity);
                    builder.applyTitle("本机历史订单");
                    // The handler receives the encrypted array rather than the labels. Index i in
                    // the list therefore maps to entry i in history.
                    DialogClickHandler click = new DialogClickHandler(activity, 9, history);
                    builder.setAdapter(builder.buildAdapter(labels, false, false), click)
                            .setNegativeButton("关闭", null).show();
                } catch (Exception ignored) { activity.statusText.setText("无法读取订单记录"); }
                break;
            }
            // Any kind outside 0 to 10 closes the purchase screen.
            default: activity.finish();
        }
    }
}
