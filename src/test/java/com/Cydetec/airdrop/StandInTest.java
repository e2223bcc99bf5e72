package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;

/**
 * Boots the built plug-in (target/classes) on the stand-in server, as its start command does, and
 * runs console lines against it.
 */
public abstract class StandInTest {
    @TempDir protected Path dir;
    protected StandInServer server;
    protected AirdropPlugin plugin;

    /** A new, empty data folder: the plug-in's core install. */
    protected List<String> boot() throws Exception {
        Console.echo = false;
        Console.drain();
        server = new StandInServer(dir.toFile());
        plugin = (AirdropPlugin) server.load(new File("target/classes"));
        server.enable();
        return Console.drain();
    }

    /**
     * An existing folder holding only an earlier config.yml (no content-install policy): the legacy
     * install, with config.yml values changed by (path, value) pairs.
     */
    protected List<String> bootLegacy(Object... overrides) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/Airdrops"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(Path.of("src/main/resources/config.yml").toFile());
        for (int i = 0; i < overrides.length; i += 2) config.set((String) overrides[i], overrides[i + 1]);
        config.save(data.resolve("config.yml").toFile());
        return boot();
    }

    protected List<String> run(String... lines) {
        for (String line : lines) server.run(line);
        return Console.drain();
    }

    /** Runs the lines, then ticks until the text is printed; the plug-in's own writer threads need wall time between ticks. */
    protected List<String> until(String text, String... lines) throws InterruptedException {
        List<String> out = new java.util.ArrayList<>(run(lines));
        for (int i = 0; i < 500 && out.stream().noneMatch(line -> line.contains(text)); i++) { Thread.sleep(4); out.addAll(run("tick 1")); }
        assertPrinted(out, text);
        return out;
    }

    protected static void assertPrinted(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "expected '" + text + "' in:\n" + String.join("\n", out));
    }

    @AfterEach
    void stopServer() {
        if (server != null && !server.stopped()) server.run("stop");
        Console.drain();
    }
}
