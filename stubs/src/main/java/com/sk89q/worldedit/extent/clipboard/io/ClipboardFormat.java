// Stand-in of the WorldEdit API for the stand-in server: the supported schematic formats.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.InputStream;

public enum ClipboardFormat {
    SPONGE_SCHEMATIC;

    public ClipboardReader getReader(InputStream in) { return new ClipboardReader(in); }
}
