/*
 * Converts a fixed set of integer and boolean preferences to a compact text string and back.
 * Exporting reads each registered key from the private preference store, writes short name:value
 * pairs, gzips them, Base64-encodes the bytes and wraps the result in brackets. Importing reverses
 * those steps and writes only the names found in the two key sets, then applies all edits in one
 * batch. The constructor builds the key sets, and both directions use them, so a preference must
 * be registered there to be exported or imported.
 */
package com.ixdanex.borderlightedge.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SettingsTransfer {
    private Context context;
    private SharedPreferences preferences;
    /**
     * These sets decide which values are exported and which imported names are accepted; HashSet
     * iteration order is not fixed, but import does not rely on entry order.
     */
    private Set<String> intKeys;
    private Set<String> booleanKeys;

    public SettingsTransfer(Context context) {
        intKeys = new HashSet<>();
        booleanKeys = new HashSet<>();

        this.context = context;
        // The shared key prefix is stripped on export and added back on import, so names in the
        // string stay short.
        this.preferences = context.getSharedPreferences("com.border.light.borderlightwall", Context.MODE_PRIVATE);
        this.intKeys.add("com.border.light.borderlightwall.bordersize");
        this.intKeys.add("com.border.light.borderlightwall.bordersizelockscreen");
        this.intKeys.add("com.border.light.borderlightwall.cyclespeed");
        this.intKeys.add("com.border.light.borderlightwall.imagedesaturationlocked");
        this.intKeys.add("com.border.light.borderlightwall.imagedesaturationunlocked");
        this.intKeys.add("com.border.light.borderlightwall.imagevisibilitylocked");
        this.intKeys.add("com.border.light.borderlightwall.imagevisibilityunlocked");
        this.intKeys.add("com.border.light.borderlightwall.notchfullnessbottom");
        this.intKeys.add("com.border.light.borderlightwall.notchwidth");
        this.intKeys.add("com.border.light.borderlightwall.notchheight");
        this.intKeys.add("com.border.light.borderlightwall.notchradiusbottom");
        this.intKeys.add("com.border.light.borderlightwall.notchradiustop");
        this.intKeys.add("com.border.light.borderlightwall.radiustop");
        this.intKeys.add("com.border.light.borderlightwall.radiusbottom");
        this.booleanKeys.add("com.border.light.borderlightwall.enablenotch");
        this.booleanKeys.add("com.border.light.borderlightwall.enableimage");
    }

    // Builds "name:value" entries joined by '_'; booleans are written as "1"/"0".
    private String serialize() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for(String key : this.intKeys) {
            // The first flag keeps a separator from being written before the first entry.
            if(!first) {
                builder.append('_');
            }

            first = false;
            builder.append(this.intEntry(key));
        }

        for(String key : this.booleanKeys) {
            // Boolean entries always follow the integer entries, so each one gets a leading
            // separator.
            builder.append('_');
            builder.append(this.booleanEntry(key));
        }

        return builder.toString();
    }

    private String compress(String input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(input.length());
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output);
            gzipOutputStream.write(input.getBytes());
            // Closing the gzip stream before toByteArray writes the gzip trailer; reading the
            // bytes earlier would give incomplete data.
            gzipOutputStream.close();
            byte[] result = output.toByteArray();
            output.close();
            // NO_WRAP keeps the result on one line. The brackets are stripped again by
            // decompress. Returns null if compression fails.
            return "[" + new String(Base64.encode(result, Base64.NO_WRAP)) + "]";
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String decompress(String input) throws IOException {
        try {
            // The substring drops the first and last characters, which are the brackets added by
            // compress; input shorter than two characters throws here.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(input.substring(1, input.length() - 1), Base64.NO_WRAP));
            GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            byte[] buffer = new byte[32];

            int read;
            while(true) {
                // Reads until end of stream, which read reports as -1.
                read = gzipInputStream.read(buffer);
                if(read == -1) {
                    gzipInputStream.close();
                    inputStream.close();
                    return stringBuilder.toString();
                }

                stringBuilder.append(new String(buffer, 0, read));
            }
        } catch (Throwable e) {
            // Any failure, such as bad Base64, non-gzip data or a short string, is rethrown as
            // IOException, so callers only handle one failure type.
            throw new IOException(e);
        }
    }

    private String intEntry(String key) {
        // For example, bordersize stored as 12 becomes "bordersize:12"; a missing key is written
        // as 0.
        return key.replace("com.border.light.borderlightwall.", "") + ":" + Integer.toString(this.preferences.getInt(key, 0));
    }

    private String booleanEntry(String key) {
        // For example, enablenotch set to true becomes "enablenotch:1".
        return key.replace("com.border.light.borderlightwall.", "") + ":" + (this.preferences.getBoolean(key, false) ? "1" : "0");
    }

    public String exportSettings() {
        return this.compress(this.serialize());
    }

    public boolean importSettings(String compressedSettings) {
        try {
            String[] entries = this.decompress(compressedSettings).split("_");
            SharedPreferences.Editor editor = this.preferences.edit();

            for(String entry : entries) {
                // An entry without a colon leaves kv with one element, so kv[1] throws, and the
                // catch below returns false before apply runs.
                String[] kv = entry.split(":");
                String key = "com.border.light.borderlightwall." + kv[0];
                // Names in neither set are ignored.
                if(this.intKeys.contains(key)) {
                    editor.putInt(key, Integer.parseInt(kv[1]));
                } else if(this.booleanKeys.contains(key)) {
                    // Any value other than "1" is stored as false.
                    boolean value = kv[1].equals("1");
                    if(key.equals("com.border.light.borderlightwall.enableimage")) {
                        // When canEnableImage returns false, enableimage is left unchanged,
                        // whatever the imported value.
                        if(!new BackgroundImage().canEnableImage(this.context)) {
                            continue;
                        }
                    }

                    editor.putBoolean(key, value);
                }
            }

            // All changes are committed together only after every entry has parsed.
            editor.apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
