/*
 * Packs a preference map and up to two named data files into one byte array, and parses such an
 * array back into a bundle. writeBackup encodes the preferences with encodePreferences into a
 * "manifest.bin" zip entry and zips it with the files. It then either encrypts the zip with
 * AES-GCM under a key from deriveKey, or puts the zip's SHA-256 digest in front of it. readBackup
 * reverses these steps: isEncrypted checks the fixed prefix, then the payload is decrypted or its
 * digest compared, the zip is expanded under size and entry-name limits, and the manifest is
 * decoded with readString. Both directions share the limit constants and write each string as a
 * 4-byte big-endian byte count followed by UTF-8 bytes.
 */
package com.callanex.streamlab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Backup layout: header, version int, flag byte (1 = encrypted), then either salt + IV
 * (AES-GCM with a PBKDF2 key) or a SHA-256 checksum, followed by the payload length and a zip
 * payload holding the preference manifest and the data files.
 */
public abstract class BackupFormat {
    /**
     * Also fed to the cipher as additional authenticated data in both directions, so a changed
     * header makes decryption fail even though the header itself is not encrypted.
     */
    public static final byte[] HEADER = "STREAMLAB-BACKUP\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written twice, at the start of the file and at the start of the manifest; the reader rejects
     * any other value in either place.
     */
    private static final int VERSION = 1;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    /**
     * A 128-bit tag means doFinal adds 16 bytes on encryption, so the stored payload length of an
     * encrypted backup is the zip length plus 16.
     */
    private static final int TAG_BITS = 128;
    /**
     * Changing the count changes the derived key, so backups written with the old count would fail
     * the tag check on decryption.
     */
    private static final int ITERATIONS = 120_000;
    private static final int MAX_PREFS = 512;
    /**
     * Caps one encoded string and also the whole encoded manifest, which encodePreferences checks
     * after each entry.
     */
    private static final int MAX_STRING_BYTES = 16 * 1024 * 1024;
    private static final int MAX_FILE_BYTES = 16 * 1024 * 1024;
    /**
     * Caps the summed entry sizes when writing and the summed decompressed bytes across all
     * entries when reading.
     */
    private static final int MAX_TOTAL_BYTES = 32 * 1024 * 1024;
    /**
     * Caps the whole input, the bytes read by readAllBytes and the declared payload length.
     */
    private static final int MAX_BACKUP_BYTES = 33 * 1024 * 1024;

    /**
     * A null or empty password writes an unencrypted backup with a SHA-256 checksum. bundle.prefs
     * must not be null.
     */
    public static byte[] writeBackup(backup.BackupBundle bundle, char[] password) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBuffer)) {
            // Insertion order puts the manifest first and the files after it in bundle order;
            // isAllowedEntry rejects the name "manifest.bin", so no file can replace the manifest.
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("manifest.bin", encodePreferences(bundle.prefs));
            for (Map.Entry<String, byte[]> file : bundle.files.entrySet()) {
                if (!isAllowedEntry(file.getKey())) {
                    throw new IOException("Unrecognized file");
                }
                entries.put(file.getKey(), file.getValue());
            }
            // Each entry is checked against 16 MiB before it is added, and the sum against 32 MiB
            // after each addition, so the int total stays far from overflow.
            int total = 0;
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                // The checks run before putNextEntry, so an oversized entry throws before any of
                // its bytes are written and the partial zip buffer is dropped.
                if (entry.getValue().length > MAX_FILE_BYTES) {
                    throw new IOException("Backup too large");
                }
                total += entry.getValue().length;
                if (total > MAX_TOTAL_BYTES) {
                    throw new IOException("Backup too large");
                }
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        byte[] payload = zipBuffer.toByteArray();
        // An empty password array is handled like null and gives an unencrypted backup.
        boolean encrypted = password != null && password.length > 0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(output);
        out.write(HEADER);
        out.writeInt(VERSION);
        out.writeByte(encrypted ? 1 : 0);
        if (encrypted) {
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            // A fresh random salt and IV on every call means the same data and password give
            // different bytes each time, and no IV is reused under one key.
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
            out.write(salt);
            out.write(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // deriveKey returns 32 bytes, so this is an AES-256 key.
            SecretKeySpec key = new SecretKeySpec(deriveKey(salt, password), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(HEADER);
            payload = cipher.doFinal(payload);
        } else {
            // The 32-byte digest covers only the zip payload, not the header, version or flag.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            out.write(digest);
        }
        // Comes after the salt and IV or the checksum; for an encrypted backup it counts
        // ciphertext plus tag.
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        return output.toByteArray();
    }

    public static backup.BackupBundle readBackup(byte[] input, char[] password) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Refuses oversized input before any parsing or allocation.
        if (input.length > MAX_BACKUP_BYTES) {
            throw new IOException("Backup too large");
        }
        // isEncrypted reads its own stream and throws for an unknown header, version or flag; the
        // next line then skips that same prefix, 17 header bytes plus 4 for the version and 1 for
        // the flag, 22 in all.
        boolean encrypted = isEncrypted(input);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(input));
        in.skipBytes(HEADER.length + Integer.BYTES + 1);
        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        // 32 bytes is the SHA-256 digest length.
        byte[] checksum = new byte[32];
        if (encrypted) {
            in.readFully(salt);
            in.readFully(iv);
        } else {
            in.readFully(checksum);
        }
        int payloadSize = in.readInt();
        // The declared size must match the remaining bytes exactly, since available() on a byte
        // array stream is the exact count left, so both truncated and trailing data are refused.
        if (payloadSize < 0 || payloadSize > MAX_BACKUP_BYTES || payloadSize != in.available()) {
            throw new IOException("Bad payload length");
        }
        byte[] payload = new byte[payloadSize];
        in.readFully(payload);
        if (encrypted) {
            // The password is checked only after the framing has been read, so a malformed file
            // reports its framing error first.
            if (password == null || password.length == 0) {
                throw new IOException("Password required");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec key = new SecretKeySpec(deriveKey(salt, password), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(HEADER);
            // doFinal verifies the tag; a wrong password or altered bytes throw
            // AEADBadTagException, a BadPaddingException, which propagates to the caller.
            payload = cipher.doFinal(payload);
        } else if (!MessageDigest.isEqual(checksum,
                MessageDigest.getInstance("SHA-256").digest(payload))) {
            // The comparison uses MessageDigest.isEqual over the stored and recomputed 32-byte
            // digests.
            throw new IOException("Backup checksum mismatch");
        }
        // Keyed by entry name so repeated names can be caught, with the archive order kept.
        LinkedHashMap<String, byte[]> entries = new LinkedHashMap<>();
        int expanded = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(payload))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Rejects directories, any name other than the manifest and the two allowed files,
                // repeated names, and a fourth entry, since the size check runs before the new
                // name is added.
                if (entry.isDirectory() || (!name.equals("manifest.bin") && !isAllowedEntry(name))
                        || entries.containsKey(name) || entries.size() >= 3) {
                    throw new IOException("Unexpected archive entry");
                }
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = zip.read(buffer)) != -1) {
                    expanded += read;
                    // expanded sums bytes across every entry while file.size() counts the current
                    // one; both checks run before the write. For example, one entry can reach
                    // exactly 16 MiB, and one more byte throws.
                    if (expanded > MAX_TOTAL_BYTES || file.size() + read > MAX_FILE_BYTES) {
                        throw new IOException("Expanded backup too large");
                    }
                    file.write(buffer, 0, read);
                }
                entries.put(name, file.toByteArray());
            }
        }
        // Removing the manifest leaves only the data files in the map that is returned.
        byte[] manifest = entries.remove("manifest.bin");
        if (manifest == null) {
            throw new IOException("Missing manifest");
        }
        DataInputStream manifestIn = new DataInputStream(new ByteArrayInputStream(manifest));
        // The manifest holds the version, then a count, then for each preference a key string, a
        // type byte and a value.
        if (manifestIn.readInt() != VERSION) {
            throw new IOException("Unknown manifest");
        }
        int count = manifestIn.readInt();
        if (count < 0 || count > MAX_PREFS) {
            throw new IOException("Bad count");
        }
        LinkedHashMap<String, Object> prefs = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            String key = readString(manifestIn);
            // Keys must be 1 to 128 chars, counted in UTF-16 units, and unique, the same rule the
            // writer enforces.
            if (key.isEmpty() || key.length() > 128 || prefs.containsKey(key)) {
                throw new IOException("Bad preference key");
            }
            // Type tags 1 to 6 are the ones encodePreferences writes for String, Boolean, Integer,
            // Long, Float and string Set.
            int type = manifestIn.readUnsignedByte();
            Object value;
            switch (type) {
                case 1 -> value = readString(manifestIn);
                case 2 -> value = manifestIn.readBoolean();
                case 3 -> value = manifestIn.readInt();
                case 4 -> value = manifestIn.readLong();
                case 5 -> {
                    value = manifestIn.readFloat();
                    // NaN and infinite floats are refused here.
                    if (Float.isNaN((Float) value) || Float.isInfinite((Float) value)) {
                        throw new IOException("Bad float");
                    }
                }
                case 6 -> {
                    int length = manifestIn.readInt();
                    // The same 20000 cap that the writer applies to a set.
                    if (length < 0 || length > 20000) {
                        throw new IOException("Bad set length");
                    }
                    LinkedHashSet<String> set = new LinkedHashSet<>();
                    for (int item = 0; item < length; item++) {
                        // Sets must not repeat a value; the writer's sorted TreeSet never writes
                        // one twice.
                        if (!set.add(readString(manifestIn))) {
                            throw new IOException("Duplicate set value");
                        }
                    }
                    value = set;
                }
                default -> throw new IOException("Unknown type");
            }
            prefs.put(key, value);
        }
        // Any bytes left after the last preference make the whole manifest invalid.
        if (manifestIn.available() != 0) {
            throw new IOException("Trailing manifest");
        }
        return new backup.BackupBundle(prefs, entries);
    }

    /**
     * Input shorter than the 22-byte prefix throws EOFException from readFully or readInt;
     * otherwise flag 1 means encrypted, 0 means plain, and any other value throws.
     */
    public static boolean isEncrypted(byte[] input) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(input));
        byte[] header = new byte[HEADER.length];
        in.readFully(header);
        if (!Arrays.equals(header, HEADER) || in.readInt() != VERSION) {
            throw new IOException("Not a supported backup");
        }
        int flags = in.readUnsignedByte();
        if (flags != 0 && flags != 1) {
            throw new IOException("Bad backup flags");
        }
        return flags == 1;
    }

    public static byte[] deriveKey(byte[] salt, char[] password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A 256-bit request gives a 32-byte key from PBKDF2 with the salt and iteration count.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return factory.generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's own copy of the password whether or not derivation succeeds; the
            // caller's array is left as it is.
            spec.clearPassword();
        }
    }

    /**
     * Builds the manifest that readBackup decodes, rejecting any value or key the reader would
     * refuse to load.
     */
    public static byte[] encodePreferences(LinkedHashMap<String, Object> prefs) throws IOException {
        if (prefs.size() > MAX_PREFS) {
            throw new IOException("Too many preferences");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(VERSION);
        // The count is written before the loop, but any bad entry throws, so a returned manifest
        // always holds exactly this many entries.
        out.writeInt(prefs.size());
        // Keys and set values are written sorted so the manifest is deterministic
        for (Map.Entry<String, Object> entry : new TreeMap<>(prefs).entrySet()) {
            // The reader refuses an empty key or one over 128 chars, so none is written.
            if (entry.getKey().isEmpty() || entry.getKey().length() > 128) {
                throw new IOException("Bad preference key");
            }
            writeString(out, entry.getKey());
            Object value = entry.getValue();
            // Only these exact boxed types are accepted; a Double, Short or null value reaches the
            // final branch and throws.
            if (value instanceof String stringValue) {
                out.writeByte(1);
                writeString(out, stringValue);
            } else if (value instanceof Boolean booleanValue) {
                out.writeByte(2);
                out.writeBoolean(booleanValue);
            } else if (value instanceof Integer intValue) {
                out.writeByte(3);
                out.writeInt(intValue);
            } else if (value instanceof Long longValue) {
                out.writeByte(4);
                out.writeLong(longValue);
            } else if (value instanceof Float floatValue) {
                out.writeByte(5);
                out.writeFloat(floatValue);
            } else if (value instanceof Set<?> set) {
                // The size is written from the set itself, and each element is then checked to be
                // a String; a null element fails the instanceof test and throws.
                if (set.size() > 20000) {
                    throw new IOException("Too many set values");
                }
                out.writeByte(6);
                out.writeInt(set.size());
                TreeSet<String> sorted = new TreeSet<>();
                for (Object item : set) {
                    if (!(item instanceof String text)) {
                        throw new IOException("Bad set");
                    }
                    sorted.add(text);
                }
                for (String text : sorted) {
                    writeString(out, text);
                }
            } else {
                throw new IOException("Unknown value");
            }
            // Checked after each entry, so a returned manifest is at most 16 MiB.
            if (output.size() > MAX_STRING_BYTES) {
                throw new IOException("Preferences too large");
            }
        }
        out.flush();
        return output.toByteArray();
    }

    /**
     * Reads the stream to its end into memory and refuses to hold more than MAX_BACKUP_BYTES,
     * checking before each buffer is appended.
     */
    public static byte[] readAllBytes(InputStream input) throws IOException {
        if (input == null) {
            throw new IOException("No input");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > MAX_BACKUP_BYTES) {
                throw new IOException("Backup too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    public static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // A length larger than the bytes left is refused before allocating; for example, a
        // declared 100 with 40 bytes remaining throws here instead of allocating 100 bytes.
        if (length < 0 || length > MAX_STRING_BYTES || length > in.available()) {
            throw new IOException("Bad string length");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        // Malformed UTF-8 sequences become replacement characters instead of throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean isAllowedEntry(String name) {
        // The two data files a backup may carry besides the manifest; readBackup uses this to
        // accept entry names and writeBackup to accept file names.
        return name.equals("channels.json") || name.equals("playlist-source.m3u");
    }

    public static void writeString(DataOutputStream out, String value) throws IOException {
        // The prefix counts bytes, not chars, so "é" is written as length 2 followed by 2 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IOException("String too large");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
