/*
 * Checks that the plug-in enables on a new folder, disables on stop, and enables again on the
 * folder its first run wrote, without any SEVERE or WARNING line, and that a legacy folder boots
 * as cleanly and reloads.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest extends StandInTest {
    @Test
    void enablesOnNewFolderTwiceAndStopsCleanly() throws Exception {
        List<String> first = boot();
        assertPrinted(first, "Airdrop plugin has been enabled!");
        assertPrinted(run("stop"), "Airdrop plugin has been disabled!");
        List<String> second = boot();
        assertPrinted(second, "Airdrop plugin has been enabled!");
        // The second boot reads files the first run created, so this catches warnings caused by
        // re-reading the plug-in's own output.
        assertFalse(second.stream().anyMatch(line -> line.startsWith("[SEVERE]") || line.startsWith("[WARNING]")), String.join("\n", second));
    }

    @Test
    void legacyFolderEnablesWithoutWarningsAndReloads() throws Exception {
        List<String> out = bootLegacy();
        assertFalse(out.stream().anyMatch(line -> line.startsWith("[SEVERE]") || line.startsWith("[WARNING]")), String.join("\n", out));
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
    }
}
