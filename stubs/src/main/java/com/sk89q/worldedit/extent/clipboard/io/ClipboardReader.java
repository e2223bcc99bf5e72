// Stand-in of the WorldEdit API for the stand-in server: reads a Sponge schematic (v2/v3, gzip-compressed NBT) into a clipboard.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.Region;
import com.sk89q.worldedit.world.block.BlockState;
import java.io.*;
import java.util.*;
import java.util.zip.GZIPInputStream;

/**
 * ClipboardReader is a class here, whereas in WorldEdit it is an interface whose instances are
 * obtained from a ClipboardFormat.
 */
public class ClipboardReader implements AutoCloseable {
    private final InputStream in;

    ClipboardReader(InputStream in) { this.in = in; }

    @SuppressWarnings("unchecked")
    public Clipboard read() throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != 10) throw new IOException("Root tag is not a compound");
        data.readUTF();
        Map<String, Object> root = (Map<String, Object>) tag(data, 10);
        if (!root.containsKey("Version") && root.get("Schematic") instanceof Map<?, ?> inner) root = (Map<String, Object>) inner;
        int version = root.get("Version") instanceof Integer v ? v : 0;
        // Sponge version 1 files are rejected here, though WorldEdit's Sponge schematic support
        // also reads them.
        if (version != 2 && version != 3) throw new IOException("Unsupported schematic version " + version);
        Map<String, Object> blocks = version == 3 ? (Map<String, Object>) root.get("Blocks") : root;
        if (blocks == null) throw new IOException("Schematic has no blocks");
        int width = (Short) root.get("Width") & 0xFFFF, height = (Short) root.get("Height") & 0xFFFF, length = (Short) root.get("Length") & 0xFFFF;
        int[] offset = root.get("Offset") instanceof int[] o && o.length == 3 ? o : new int[3];
        Map<Integer, BlockState> palette = new HashMap<>();
        ((Map<String, Object>) blocks.get("Palette")).forEach((name, id) -> palette.put((Integer) id, BlockState.parse(name)));
        byte[] bytes = (byte[]) blocks.get(version == 3 ? "Data" : "BlockData");
        BlockState[] states = new BlockState[width * height * length];
        for (int i = 0, pos = 0; i < states.length; i++) {
            int value = 0, shift = 0, b;
            do {
                if (pos >= bytes.length) throw new IOException("Block data is too short");
                b = bytes[pos++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            states[i] = palette.get(value);
            if (states[i] == null) throw new IOException("Unknown palette id " + value);
        }
        Region region = new Region(BlockVector3.at(0, 0, 0), BlockVector3.at(width - 1, height - 1, length - 1));
        return new Clipboard(region, BlockVector3.at(-offset[0], -offset[1], -offset[2]), states);
    }

    private static Object tag(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8: return in.readUTF();
            case 9: {
                int element = in.readByte(), size = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(tag(in, element));
                return list;
            }
            case 10: {
                Map<String, Object> compound = new LinkedHashMap<>();
                for (int t = in.readByte(); t != 0; t = in.readByte()) { String name = in.readUTF(); compound.put(name, tag(in, t)); }
                return compound;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("Unknown NBT tag " + type);
        }
    }

    public void close() throws IOException { in.close(); }
}
