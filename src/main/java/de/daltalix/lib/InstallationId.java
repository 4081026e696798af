package de.daltalix.lib;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

final class InstallationId {

    /**
     * A random id made on first use and kept in the app's files, so every later call gives the
     * same id. Null when the file can't be written or read.
     */
    static synchronized String getInstallationId(Context context) {
        final File file = new File(context.getFilesDir(), "daltalix_installation_id");
        try {
            if (!file.exists()) {
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(UUID.randomUUID().toString());
                }
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                return reader.readLine();
            }
        } catch (IOException e) {
            DebugLog.error(e + " while reading the installation id: " + e.getMessage());
            return null;
        }
    }
}
