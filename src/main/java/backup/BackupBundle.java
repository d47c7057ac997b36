/*
 * Plain holder of two insertion-ordered maps: preference values by key and file bytes by archive
 * name. The constructor keeps the maps it is given, so later changes through either reference show
 * in both.
 */
package backup;

import java.util.LinkedHashMap;

/**
 * The content of a backup or of the app's current state: the preferences in the schema
 * (PreferenceSchema) and the local files, by their archive names. Read from a backup file by
 * BackupFormat.readBackup, taken from the app by AppInitializer.readSnapshot; written out by
 * BackupFormat.writeBackup and applied by AppInitializer.restoreSnapshot.
 */
public final class BackupBundle {
    public final LinkedHashMap<String, Object> prefs;
    public final LinkedHashMap<String, byte[]> files;

    public BackupBundle(LinkedHashMap<String, Object> prefs, LinkedHashMap<String, byte[]> files) {
        this.prefs = prefs;
        this.files = files;
    }
}
