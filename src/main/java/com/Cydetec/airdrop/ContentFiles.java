/*
 * Maps logical content names to files in the plugin data folder through ContentLayout, reads them
 * as YAML and installs bundled defaults. read serves the bundled schema with enabled set to false
 * when a core install has omitted an optional file; otherwise it hands the file to ReloadInputs.
 * resource copies a bundled file into place via a temporary file, never overwriting existing
 * authored content and refusing to install during a reload.
 */
package com.Cydetec.airdrop;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Resolves content files through the active layout and serves omitted optional content as disabled schemas. */
public final class ContentFiles {
    private ContentFiles() {
    }

    /**
     * Whether the compact or logical path is returned depends on the layout migration marker in
     * the data folder.
     */
    public static Path path(JavaPlugin plugin, String logical) {
        return ContentLayout.resolve(plugin.getDataFolder().toPath(), logical);
    }

    public static File file(JavaPlugin plugin, String logical) {
        return path(plugin, logical).toFile();
    }

    /** Reads present content, or the bundled optional schema disabled when its file was omitted. */
    public static YamlConfiguration read(JavaPlugin plugin, File file) {
        if (file.exists()) {
            return ReloadInputs.read(file);
        }
        Path root = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        Path requested = file.toPath().toAbsolutePath().normalize();
        // Files outside the data folder cannot be mapped to a logical name, so they are read as
        // given.
        if (!requested.startsWith(root)) {
            return ReloadInputs.read(file);
        }
        String logical = ContentLayout.logical(root.relativize(requested).toString().replace('\\', '/'));
        if (!ContentInstall.omit(plugin, logical)) {
            return ReloadInputs.read(file);
        }
        // The absence is reported to ReloadInputs before the bundled schema is served in its
        // place.
        ReloadInputs.absent(file);
        try (InputStream input = plugin.getResource(logical)) {
            if (input == null) {
                throw new IllegalArgumentException("Missing optional schema: " + logical);
            }
            YamlConfiguration config = new YamlConfiguration();
            config.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            // Forces the optional content off whatever the bundled copy says.
            config.set("enabled", false);
            return config;
        } catch (Exception invalid) {
            // Also wraps the missing-schema exception thrown above, keeping it as the cause.
            throw new IllegalArgumentException("Invalid optional schema: " + logical, invalid);
        }
    }

    /** Missing content is installed explicitly; reload can only diagnose its absence. */
    public static void resource(JavaPlugin plugin, String logical, boolean authoredContent) {
        Path destination = path(plugin, logical);
        // An existing default file is left untouched; only authored content treats an existing
        // file as a conflict.
        if (Files.exists(destination) && !authoredContent) return;
        if (Files.exists(destination) && authoredContent) {
            throw new IllegalArgumentException("Refusing to overwrite existing content without an explicit merge: " + logical);
        }
        // Optional content omitted by the core policy is never installed.
        if (ContentInstall.omit(plugin, logical)) return;
        if (ReloadInputs.preparing()) {
            throw new IllegalStateException("Missing content during reload: " + logical + "; install it explicitly before reloading");
        }
        try (InputStream input = plugin.getResource(logical)) {
            if (input == null) throw new IllegalArgumentException("Missing bundled resource: " + logical);
            Files.createDirectories(destination.getParent());
            // The temporary file sits in the destination directory so the final move stays on one
            // file system.
            Path temporary = Files.createTempFile(destination.getParent(), "resource-", ".tmp");
            try {
                // Under the core policy delivery.yml is installed switched on; every other
                // resource is copied byte for byte.
                if (logical.equals("delivery.yml") && ContentInstall.core(plugin)) {
                    YamlConfiguration bundled = new YamlConfiguration();
                    bundled.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                    bundled.set("enabled", true);
                    bundled.save(temporary.toFile());
                } else {
                    Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
                }
                // Without a replace option the move fails if the destination appeared meanwhile.
                Files.move(temporary, destination);
            } finally {
                // After a successful move the temporary file is gone, so this only cleans up
                // failures.
                Files.deleteIfExists(temporary);
            }
        } catch (Exception installationFailure) {
            throw new IllegalStateException("Cannot install " + logical, installationFailure);
        }
    }
}
