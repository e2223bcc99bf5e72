/*
 * Pairs a terrain snapshot with two states per block: the state string counted as owned and the
 * state it held before. It serializes that pairing as a journal payload. The canonical constructor
 * copies both maps and checks that they cover exactly the snapshot's blocks with non-blank values.
 * encode writes version 2, and decode also reads version 1 payloads, which carry no previous
 * states; decoding reruns the constructor's checks and reports failures as IOException.
 */
package com.Cydetec.airdrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

record RecoveryPlan(RecoverySnapshot original, Map<RecoverySnapshot.Block, String> owned,
        Map<RecoverySnapshot.Block, String> previous) {
    RecoveryPlan(RecoverySnapshot original,
            Map<RecoverySnapshot.Block, String> owned) {
        // Uses owned as previous when no earlier states are given.
        this(original, owned, owned);
    }

    RecoveryPlan(RecoverySnapshot original, Map<RecoverySnapshot.Block, String> owned,
            Map<RecoverySnapshot.Block, String> previous) {
        Objects.requireNonNull(original);
        // Map.copyOf rejects null keys and values and detaches the record from the caller's maps.
        owned = Map.copyOf(owned);
        previous = Map.copyOf(previous);
        if (!previous.keySet().equals(owned.keySet())
                || previous.values().stream().anyMatch(String::isBlank)) {
            throw new IllegalArgumentException("Incomplete prior ownership");
        }
        // Keys are whole Block records, so each must match a snapshot block in both position and
        // recorded data.
        if (!owned.keySet().equals(new HashSet<>(original.blocks()))) {
            throw new IllegalArgumentException("Incomplete recovery ownership");
        }
        for (String data : owned.values()) {
            if (data.isBlank()) {
                throw new IllegalArgumentException("Empty owned block data");
            }
        }
        this.original = original;
        this.owned = owned;
        this.previous = previous;
    }

    /**
     * Layout: version int, terrain length and bytes, then the owned and previous strings for each
     * block in snapshot order. writeUTF throws for a string longer than 65535 encoded bytes.
     */
    byte[] encode() throws IOException {
        byte[] terrain = original.encode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(bytes)) {
            data.writeInt(2);
            data.writeInt(terrain.length);
            data.write(terrain);
            for (RecoverySnapshot.Block block : original.blocks()) {
                data.writeUTF(owned.get(block));
                data.writeUTF(previous.get(block));
            }
        }
        return bytes.toByteArray();
    }

    static RecoveryPlan decode(byte[] snapshot) throws IOException {
        try (DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(snapshot))) {
            int version = data.readInt();
            if (version != 1 && version != 2) {
                throw new IOException("Unknown recovery ownership version");
            }
            int terrainSize = data.readInt();
            // For a byte-array stream, available is the count of unread bytes, so a claimed
            // terrain longer than the rest of the input fails here.
            if (terrainSize < 0 || terrainSize > data.available()) {
                throw new IOException("Invalid recovery terrain length");
            }
            RecoverySnapshot original = RecoverySnapshot.decode(data.readNBytes(terrainSize));
            Map<RecoverySnapshot.Block, String> owned = new LinkedHashMap<>();
            Map<RecoverySnapshot.Block, String> previous = new LinkedHashMap<>();
            for (RecoverySnapshot.Block block : original.blocks()) {
                String state = data.readUTF();
                owned.put(block, state);
                // Version 1 stores one string per block, so the previous state repeats the owned
                // one.
                previous.put(block, version == 1 ? state : data.readUTF());
            }
            // Any byte after the last block means the payload does not fit this layout.
            if (data.read() != -1) {
                throw new IOException("Trailing recovery ownership data");
            }
            try {
                return new RecoveryPlan(original, owned, previous);
            } catch (IllegalArgumentException exception) {
                throw new IOException("Invalid recovery ownership", exception);
            }
        }
    }
}
