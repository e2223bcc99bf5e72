/*
 * Tests content reloads, first-start installation, layout migration at boot, and the offline
 * layout tool, all against real files in the plugin data folder under dir. Each test edits YAML
 * text in place, then reloads or restarts and reads console or chat output to see whether the
 * change was applied or refused. Several tests stop the server and boot again so start-up
 * migration runs on the edited files. The offline tool is driven through its main method, with
 * standard output captured.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ContentJobsTest extends StandInTest {
    Path data() { return dir.resolve("plugins/Airdrops"); }

    /**
     * Asserts that the text to replace is present, so a changed default file fails here instead of
     * silently leaving the edit undone. Every occurrence is replaced.
     */
    void edit(String file, String from, String to) throws Exception {
        Path path = data().resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void reloadAppliesNothingUntilEveryFileIsValid() throws Exception {
        boot();
        run("join Alex op");
        // This config edit is valid on its own, but the broken creator file rejects the whole
        // reload. The discord link still shows the old value, so the valid edit was not applied
        // either.
        edit("config.yml", "invite: https://invite.example/community", "invite: https://chat.example/new");
        Path creator = data().resolve("content/creator-content/broken.yml");
        Files.writeString(creator, "creator-item: Not Valid\n");
        assertPrinted(run("airdrop reload"), "Content reload rejected; running definitions retained: Creator content reload rejected; previous routes retained: Invalid Creator route: broken.yml");
        assertPrinted(run("as Alex discord"), "open_url: https://invite.example/community");
        // A NaN value is rejected even through the discord reload command.
        Files.writeString(creator, "creator-item: ok\nmob-chance: .nan\n");
        assertPrinted(run("as Alex discord reload"), "Non-finite number in content");
        Files.delete(creator);
        edit("content/loot/loot.yml", "torch: {material: TORCH, amount: 16}", "torch: {material: TORCH, amount: 99}");
        // Clicking slot 30 in the admin menu runs the same reload, which refuses the loot amount
        // of 99.
        assertPrinted(run("as Alex adadmin", "click Alex 30"), "[Alex] chat: Content reload rejected; running definitions retained: Invalid loot material/amount: torch");
        edit("content/loot/loot.yml", "amount: 99}", "amount: 8}");
        // Switching the install defaults is refused at reload and needs a restart. Restoring them
        // lets the next reload succeed.
        edit("config.yml", "defaults: core", "defaults: legacy");
        assertPrinted(run("airdrop reload"), "Content installation policy changes require a controlled restart");
        edit("config.yml", "defaults: legacy", "defaults: core");
        // With every file valid, the earlier invite edit and the loot amount of 8 both take effect
        // together.
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
        assertPrinted(run("as Alex discord"), "open_url: https://chat.example/new");
        assertPrinted(run("airdrop loot give common torch Alex", "inv Alex"), "TORCH x8");
    }

    @Test
    void newFolderGetsTheCoreInstall() throws Exception {
        boot();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile());
        assertEquals("core", config.getString("content-install.defaults"));
        assertFalse(config.getBoolean("airdrop.structure.enabled"));
        // The lookup defaults to true, so the assertion passes only if the key is present and set
        // to false.
        assertFalse(config.getBoolean("airdrop-tiers.legendary.events.enabled", true));
        assertTrue(Files.exists(data().resolve("content-layout-v1.done")));
        assertTrue(YamlConfiguration.loadConfiguration(data().resolve("delivery.yml").toFile()).getBoolean("enabled"));
        assertTrue(Files.exists(data().resolve("content/loot/loot.yml")));
        // These optional files exist in neither the compact nor the top-level location after a
        // core install.
        for (String optional : List.of("content/exchange/exchange.yml", "exchange.yml", "content/landmarks/catalog.yml", "content/events/epic_ambush.yml", "content/visuals/visual-upgrade.yml"))
            assertFalse(Files.exists(data().resolve(optional)), optional);
        assertPrinted(run("airdrop landmarks"), "Landmarks: disabled");
        assertPrinted(run("join Alex", "as Alex advisuals"), "Visual upgrade is disabled in visual-upgrade.yml.");
    }

    @Test
    void oldFolderGetsMissingDefaultsLandmarksAfterBackupAndSoloMigration() throws Exception {
        // Builds a pre-landmark folder: the shipped config, a customised delivery.yml, and one
        // landmark event template with 900 seconds changed to 600.
        Path events = Files.createDirectories(data().resolve("landmarks/events"));
        Files.copy(Path.of("src/main/resources/config.yml"), data().resolve("config.yml"));
        Files.writeString(data().resolve("delivery.yml"), "enabled: true\nheight: 30\n");
        String edited = Files.readString(Path.of("src/main/resources/landmarks/events/lm_common_recovery.yml")).replace("seconds: 900", "seconds: 600");
        Files.writeString(events.resolve("lm_common_recovery.yml"), edited);
        // Before installing landmarks, boot zips a backup, keeps the edited template and leaves
        // delivery.yml byte-for-byte unchanged.
        List<String> out = boot();
        assertPrinted(out, "Saved pre-landmark plugin-data backup: before-landmarks-");
        assertPrinted(out, "Preserved edited landmark event lm_common_recovery; merge the solo template manually if wanted.");
        assertPrinted(out, "Solo landmark balance: 0 original templates updated (backed up); 1 custom templates preserved.");
        assertEquals("enabled: true\nheight: 30\n", Files.readString(data().resolve("delivery.yml")));
        assertEquals(edited, Files.readString(events.resolve("lm_common_recovery.yml")));
        for (String installed : List.of("exchange.yml", "reward-packs.yml", "eclipse.yml", "visual-upgrade.yml", "bosses/warden_guardian.yml",
                "events/epic_ambush.yml", "structures/supply_landing.schem", "landmarks/catalog.yml", "structures/landmarks/ruined_outpost.schem", "landmarks/installed-3.6.0.txt"))
            assertTrue(Files.exists(data().resolve(installed)), installed);
        // No layout marker is written, so this folder keeps the top-level layout.
        assertFalse(Files.exists(data().resolve("content-layout-v1.done")));
        Path zip;
        try (var backups = Files.list(data().resolve("backups"))) { zip = backups.filter(p -> p.getFileName().toString().startsWith("before-landmarks-")).findFirst().orElseThrow(); }
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // The backup holds three entries, including the two files written above.
            assertEquals(3, z.size());
            assertTrue(z.getEntry("delivery.yml") != null && z.getEntry("landmarks/events/lm_common_recovery.yml") != null);
        }
        assertPrinted(run("airdrop landmarks"), "ruined_outpost");
        run("stop");
        out = boot();
        // A second boot prints nothing about backups or solo balance, so that migration runs only
        // once.
        assertFalse(out.stream().anyMatch(l -> l.contains("backup") || l.contains("Solo landmark")), String.join("\n", out));
    }

    @Test
    void compactLayoutMovesFilesAtStartOrStopsThePlugin() throws Exception {
        // The plugin first starts in the legacy layout. The compact switch is then added, and a
        // file is placed at a compact destination beforehand.
        bootLegacy();
        run("stop");
        Files.writeString(data().resolve("config.yml"), Files.readString(data().resolve("config.yml")) + "content-layout:\n  compact: true\n");
        Files.createDirectories(data().resolve("content/loot"));
        Files.writeString(data().resolve("content/loot/loot.yml"), "loot: {}\n");
        List<String> out = boot();
        // A conflicting destination stops the move, and the plugin disables itself instead of
        // running half-migrated.
        assertPrinted(out, "Content migration stopped: Conflicting compact destination: content/loot/loot.yml");
        assertFalse(plugin.isEnabled());
        run("stop");
        Files.delete(data().resolve("content/loot/loot.yml"));
        boot();
        assertTrue(plugin.isEnabled());
        for (String moved : List.of("content/loot/loot.yml", "content/exchange/exchange.yml", "content/events/epic_ambush.yml", "content/landmarks/catalog.yml"))
            assertTrue(Files.exists(data().resolve(moved)), moved);
        assertFalse(Files.exists(data().resolve("loot.yml")));
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
        assertPrinted(run("airdrop landmarks"), "ruined_outpost");
    }

    /**
     * Redirects System.out to a buffer while the tool runs and restores it in finally, even when
     * the tool throws.
     */
    static String tool(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try { ContentLayoutTool.main(args); } finally { System.setOut(old); }
        return out.toString();
    }

    @Test
    void offlineLayoutToolPlansMigratesAndRollsBack() throws Exception {
        bootLegacy();
        run("stop");
        String folder = data().toString();
        String plan = tool("plan", folder);
        assertTrue(plan.contains("loot.yml -> content/loot/loot.yml") && plan.contains("events/epic_ambush.yml -> content/events/epic_ambush.yml"), plan);
        // Only content files are planned to move. config.yml and delivery.yml stay at the top
        // level.
        assertFalse(plan.contains("config.yml ->") || plan.contains("delivery.yml ->"), plan);
        assertEquals("Stop the server, then pass --server-stopped", assertThrows(IllegalArgumentException.class, () -> tool("migrate", folder)).getMessage());
        // Planning on a directory that is not the plugin data folder is rejected.
        assertThrows(IllegalArgumentException.class, () -> tool("plan", dir.toString()));
        // Migrate prints the backup path after a fixed prefix, and the later rollback calls reuse
        // it.
        String backup = tool("migrate", folder, "--server-stopped").replace("Migration backup: ", "").strip();
        assertTrue(Files.exists(data().resolve("content/loot/loot.yml")) && !Files.exists(data().resolve("loot.yml")));
        // A second migrate finds the folder already compact and changes nothing.
        assertEquals("Already compact", tool("migrate", folder, "--server-stopped").strip());
        boot();
        assertPrinted(run("airdrop landmarks"), "ruined_outpost");
        run("stop");
        assertTrue(assertThrows(Exception.class, () -> tool("rollback", folder, dir.toString(), "--server-stopped")).getMessage().contains("Backup outside plugin backups"));
        Path loot = data().resolve("content/loot/loot.yml");
        String original = Files.readString(loot);
        Files.writeString(loot, original + "# edited\n");
        // After migration, an edit to a moved file makes rollback refuse. Putting the content back
        // lets rollback proceed.
        assertTrue(assertThrows(Exception.class, () -> tool("rollback", folder, backup, "--server-stopped")).getMessage().contains("Rollback conflicts with later edits or damaged backup: loot.yml"));
        Files.writeString(loot, original);
        assertTrue(tool("rollback", folder, backup, "--server-stopped").contains("Restored original layout"));
        // Rollback returns loot.yml to the top level, removes the compact copy and deletes the
        // layout marker.
        assertTrue(Files.exists(data().resolve("loot.yml")) && !Files.exists(loot) && !Files.exists(data().resolve("content-layout-v1.done")));
        assertPrinted(boot(), "Airdrop plugin has been enabled!");
        assertPrinted(run("airdrop landmarks"), "ruined_outpost");
    }
}
