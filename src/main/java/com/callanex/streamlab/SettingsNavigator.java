/*
 * Turns a page number into a settings navigation step. Some cases open a named page through
 * appState, others show a page inside SettingsScreen, and any unlisted number opens "editor_page".
 */
package com.callanex.streamlab;

public final class SettingsNavigator implements Runnable {
    public final int page; public final SettingsScreen settings;
    public SettingsNavigator(SettingsScreen settings, int page) { this.page = page; this.settings = settings; }
    @Override public void run() {
        switch (page) {
            case 0: settings.appState.open("about"); break;
            case 1: settings.appState.open("jellyfin"); break;
            case 2: settings.showPage("appearance"); break;
            // Passes a SettingsNavigator for page 7, which shows the "parents" page, as the action
            // that goes with the parent PIN request.
            case 3: settings.parentalControl.requestParentPin("管理家长设置", true, new SettingsNavigator(settings, 7), null); break;
            case 4: settings.appState.open("license"); break;
            case 5: settings.appState.open("backup_page"); break;
            case 6: settings.showPage("diagnostics"); break;
            case 7: settings.showPage("parents"); break;
            case 8: settings.appState.open("playlists"); break;
            // Cases 9 and 10 do the same thing: they refresh the menu before showing the parents
            // page again.
            case 9: settings.appState.refreshMenu(); settings.showPage("parents"); break;
            case 10: settings.appState.refreshMenu(); settings.showPage("parents"); break;
            case 11: settings.appState.open("epg"); break;
            case 12: settings.appState.open("update_playlist"); break;
            case 13: settings.appState.open("update_epg"); break;
            default: settings.appState.open("editor_page"); break;
        }
    }
}
