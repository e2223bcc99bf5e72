/*
 * Keeps one byte payload in a file that survives restarts. The file holds a 4-byte marker, a
 * 4-byte length and a 32-byte SHA-256 digest ahead of the payload. save writes a temporary file in
 * the same directory and moves it over the journal atomically. load checks the framing and digest
 * before returning the payload, and clear deletes the file only when its payload still equals the
 * caller's bytes.
 */
package com.Cydetec.airdrop;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class RecoveryJournal {
    private static final int MAGIC = 0x41445231;
    /**
     * The payload ceiling is 64 MiB, and load accepts files up to this size plus the 40 header
     * bytes.
     */
    private static final int LIMIT = 64 * 1024 * 1024;
    private final Path file;

    RecoveryJournal(Path file) {
        // An absolute, normalized path makes getParent return the directory that receives the
        // temporary file.
        this.file = file.toAbsolutePath().normalize();
    }

    void save(byte[] snapshot) throws IOException {
        if (snapshot.length > LIMIT) {
            throw new IOException("Recovery snapshot exceeds limit");
        }
        Files.createDirectories(file.getParent());
        if (Files.isSymbolicLink(file) || Files.isSymbolicLink(file.getParent())) {
            throw new IOException("Recovery path must not be a symbolic link");
        }
        if (Files.exists(file)) {
            // Called only for its checks: an existing journal that is corrupt or unreadable makes
            // save throw, and the file is left in place.
            load();
        }
        byte[] checksum = hash(snapshot);
        Path temporary = Files.createTempFile(file.getParent(), "recovery-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // 40 = 4 marker bytes + 4 length bytes + 32 digest bytes.
                ByteBuffer output = ByteBuffer.allocate(40 + snapshot.length)
                        .putInt(MAGIC).putInt(snapshot.length).put(checksum)
                        .put(snapshot);
                output.flip();
                while (output.hasRemaining()) {
                    channel.write(output);
                }
                // Forcing before the move means the renamed file already holds all its content and
                // metadata on storage.
                channel.force(true);
            }
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists. After a failed write or
            // move, this removes the leftover file.
            Files.deleteIfExists(temporary);
        }
    }

    byte[] load() throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        if (Files.isSymbolicLink(file)) {
            throw new IOException("Recovery journal is a symbolic link");
        }
        long length = Files.size(file);
        // Checking the size before readAllBytes keeps an oversized file from being read into
        // memory.
        if (length < 40 || length > 40L + LIMIT) {
            throw new IOException("Invalid recovery journal length");
        }
        ByteBuffer input = ByteBuffer.wrap(Files.readAllBytes(file));
        if (input.getInt() != MAGIC) {
            throw new IOException("Unknown recovery journal format");
        }
        int size = input.getInt();
        // The stored length must account for every byte after the digest, so truncated or padded
        // files are rejected.
        if (size < 0 || size != input.remaining() - 32) {
            throw new IOException("Invalid recovery snapshot length");
        }
        byte[] checksum = new byte[32];
        byte[] snapshot = new byte[size];
        input.get(checksum);
        input.get(snapshot);
        if (!MessageDigest.isEqual(checksum, hash(snapshot))) {
            throw new IOException("Recovery snapshot checksum mismatch");
        }
        return snapshot;
    }

    /**
     * Returns without action when no journal exists. Otherwise it throws, instead of deleting,
     * when the stored payload differs from expected.
     */
    void clear(byte[] expected) throws IOException {
        byte[] actual = load();
        if (actual == null) {
            return;
        }
        if (!Arrays.equals(actual, expected)) {
            throw new IOException("Recovery snapshot changed; retaining journal");
        }
        Files.delete(file);
    }

    private static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
