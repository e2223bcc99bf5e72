/*
 * Records, for one world, a list of block positions with their state strings, and converts it to
 * and from a versioned byte form. The constructor enforces the rules that decode relies on: at
 * most 500,000 blocks, unique positions and non-blank data. decode checks the count before reading
 * any block, rejects leftover bytes and turns constructor failures into IOException.
 */
package com.Cydetec.airdrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

record RecoverySnapshot(UUID world, List<RecoverySnapshot.Block> blocks) {
    record Block(int x, int y, int z, String data) { }

    RecoverySnapshot(UUID world, List<Block> blocks) {
        Objects.requireNonNull(world);
        // List.copyOf rejects null elements and keeps later changes to the caller's list out of
        // the record.
        blocks = List.copyOf(blocks);
        if (blocks.size() > 500_000) {
            throw new IllegalArgumentException("Snapshot too large");
        }
        Set<String> positions = new HashSet<>();
        for (Block block : blocks) {
            Objects.requireNonNull(block.data());
            // Positions are keyed as "x,y,z" text, so two blocks at one position are rejected even
            // when their data differ.
            if (block.data().isBlank() || !positions.add(block.x() + "," + block.y()
                    + "," + block.z())) {
                throw new IllegalArgumentException("Invalid/duplicate snapshot block");
            }
        }
        this.world = world;
        this.blocks = blocks;
    }

    byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            // Layout: version 1, the world id as two longs, the block count, then x, y, z and data
            // for each block.
            data.writeInt(1);
            data.writeLong(world.getMostSignificantBits());
            data.writeLong(world.getLeastSignificantBits());
            data.writeInt(blocks.size());
            for (Block block : blocks) {
                data.writeInt(block.x());
                data.writeInt(block.y());
                data.writeInt(block.z());
                data.writeUTF(block.data());
            }
        }
        return bytes.toByteArray();
    }

    static RecoverySnapshot decode(byte[] snapshot) throws IOException {
        try (DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(snapshot))) {
            if (data.readInt() != 1) {
                throw new IOException("Unknown terrain snapshot version");
            }
            UUID world = new UUID(data.readLong(), data.readLong());
            int count = data.readInt();
            // Rejects the counts the constructor would refuse before reading any block.
            if (count < 0 || count > 500_000) {
                throw new IOException("Invalid terrain count");
            }
            List<Block> blocks = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                blocks.add(new Block(data.readInt(), data.readInt(), data.readInt(),
                        data.readUTF()));
            }
            if (data.read() != -1) {
                throw new IOException("Trailing terrain snapshot bytes");
            }
            try {
                return new RecoverySnapshot(world, blocks);
            } catch (IllegalArgumentException exception) {
                throw new IOException("Invalid terrain snapshot", exception);
            }
        }
    }
}
