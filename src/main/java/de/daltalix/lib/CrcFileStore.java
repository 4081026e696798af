package de.daltalix.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * Writes text files with the CRC32 of their text kept beside them in "name.crc", so a file changed
 * outside the library is noticed when it is read. Text and CRC use the default charset, as the
 * readers of these files do.
 */
final class CrcFileStore {

    static boolean writeText(File file, String text) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            DebugLog.error(e + " while writing " + file.getName() + ": " + e.getMessage());
            return false;
        }
        try (FileWriter writer = new FileWriter(crcFile(file))) {
            writer.write(Long.toString(crc(text)));
            return true;
        } catch (IOException e) {
            DebugLog.error(e + " while writing the CRC of " + file.getName() + ": " + e.getMessage());
            return false;
        }
    }

    static void writeJson(File file, JSONObject json) {
        writeText(file, json.toString());
    }

    /**
     * False when the CRC file is missing or unreadable, or holds another CRC than the text's.
     */
    static boolean checkCrc(File file, String text, IOLSessionType sessionType) {
        try (BufferedReader reader = new BufferedReader(new FileReader(crcFile(file)))) {
            return Long.parseLong(reader.readLine()) == crc(text);
        } catch (Exception e) {
            DebugLog.warn(String.format("<%s> " + e + " while reading the CRC of " + file.getName(), sessionType.state));
            return false;
        }
    }

    static void deleteWithCrc(File file) {
        file.delete();
        crcFile(file).delete();
    }

    static boolean isSessionInitialized(IOLSessionType sessionType) {
        return IOLSession.getSessionForType(sessionType).activeSession != null;
    }

    private static File crcFile(File file) {
        return new File(file.getPath() + ".crc");
    }

    private static long crc(String text) {
        CRC32 crc32 = new CRC32();
        crc32.update(text.getBytes());
        return crc32.getValue();
    }
}
