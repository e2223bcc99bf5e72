// Stand-in of the WorldEdit API for the stand-in server: finds the format of a schematic file by reading it.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;
import java.io.FileInputStream;

public final class ClipboardFormats {
    /** Returns null when the file is not a readable Sponge schematic (version 2 or 3). */
    public static ClipboardFormat findByFile(File file) {
        try (ClipboardReader reader = ClipboardFormat.SPONGE_SCHEMATIC.getReader(new FileInputStream(file))) {
            reader.read();
            return ClipboardFormat.SPONGE_SCHEMATIC;
        } catch (Exception e) {
            return null;
        }
    }
}
