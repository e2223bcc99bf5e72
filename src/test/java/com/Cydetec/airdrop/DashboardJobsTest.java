/*
 * Drives the player overview menu and the owner control panel through scripted command lines,
 * reading the printed inventory and chat output to check what each slot shows and does. The
 * overview test follows one rare drop from no drop, to descending, to landed. It also checks the
 * compass click both in the drop's world and in another world. The admin tests step through the
 * panel slots, including the two-step clear confirmation. They then edit delivery.yml by chat
 * prompt and by the edit subcommand, reading the saved YAML and the admin-backups folder
 * afterwards to check typed values and backups.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DashboardJobsTest extends StandInTest {
    /**
     * Slot 22 of the overview follows drop state: a gray dye with no drop, then a chest whose lore
     * shows the world, comma-separated coordinates and phase; slot 49 closes the menu.
     */
    @Test
    void overviewRefreshesAndPointsTheCompass() throws Exception {
        boot();
        // Sent from the console, which has no inventory, so the menu is refused.
        assertPrinted(run("addrops"), "Open this menu in game.");
        run("join Alex op", "join Bob");
        assertPrinted(run("as Bob addrops", "inv Bob"), "slot 22: GRAY_DYE x1 \"No active drop\"");
        assertTrue(run("click Bob 22").stream().noneMatch(l -> l.contains("compass")));
        String at = DeliveryJobsTest.spot(run("airdrop test rare"));
        // Twenty ticks in, the crate is still falling, so the lore ends in Descending.
        List<String> out = run("tick 20", "inv Bob");
        assertPrinted(out, "slot 22: CHEST x1 \"rare airdrop\" lore=world | " + at.replace(" ", ", ") + " | Descending");
        // 160 more ticks make 180 in all, past the 160-tick descent that the backup in the chat
        // editor test shows as the default, so the lore turns to landed.
        assertPrinted(run("tick 160", "inv Bob"), "Landed / claim available");
        out = run("click Bob 22");
        assertPrinted(out, "[Bob] compass: world " + at);
        assertPrinted(out, "Compass now points to the active drop.");
        // Compass tracking needs the player in the drop's world; after a teleport to the nether
        // the click is refused.
        assertPrinted(run("tp Bob 0 70 0 world_nether", "click Bob 22"), "Travel to world before tracking this drop.");
        assertPrinted(run("click Bob 49"), "[Bob] closed: AirDrops - live overview");
    }

    /**
     * Slot map of the owner panel: 12 starts a 30-second countdown, 14 cancels it, 16 toggles
     * automatic drops, 30 reloads, 32 asks to clear, 10 opens the live overview and 28 lists
     * editable files; a player without op and the console are both refused.
     */
    @Test
    void adminPanelSlotsRunTheirActions() throws Exception {
        boot();
        run("join Alex op", "join Bob");
        assertPrinted(run("as Bob adadmin"), "No permission.");
        assertPrinted(run("adadmin"), "Open this menu in game.");
        assertPrinted(run("as Alex adadmin"), "opened: \"AirDrops - owner controls\"");
        assertPrinted(run("click Alex 12"), "An airdrop is incoming in 30 seconds!");
        assertPrinted(run("click Alex 14"), "The airdrop countdown has been cancelled.");
        assertPrinted(run("click Alex 16"), "Automatic airdrops enabled.");
        assertPrinted(run("click Alex 30"), "[Alex] chat: Airdrop configuration reloaded!");
        run("airdrop test common");
        // Slot 32 does not clear at once; it swaps in a confirmation page with TNT at slot 22.
        assertPrinted(run("click Alex 32", "inv Alex"), "slot 22: TNT x1 \"Confirm clear\"");
        // Slot 49 on that page backs out, so airdrop info still prints the drop's coordinates.
        assertPrinted(run("click Alex 49", "airdrop info"), "X:");
        run("click Alex 32");
        // Opening the confirmation again and pressing slot 22 removes the active drop.
        assertPrinted(run("click Alex 22", "airdrop info"), "There is currently no active airdrop.");
        assertPrinted(run("click Alex 10"), "opened: \"AirDrops - live overview\"");
        run("as Alex adadmin");
        assertPrinted(run("click Alex 28", "inv Alex"), "slot 2: PAPER x1 \"delivery.yml\"");
    }

    /**
     * Picking a key on the delivery.yml page arms a chat prompt whose reply is parsed with the
     * key's current type, so an integer key rejects a word; the menu path is replayed after the
     * failed and the cancelled reply before the next try.
     */
    @Test
    void chatEditorKeepsTypeAndBacksUp() throws Exception {
        boot();
        Path file = dir.resolve("plugins/Airdrops/delivery.yml");
        run("join Alex op", "join Bob", "as Alex adadmin", "click Alex 28", "click Alex 2");
        List<String> out = run("inv Alex");
        List<String> keys = out.stream().filter(l -> l.contains("PAPER")).toList();
        // The PAPER lines are taken as the file's keys, and the index of the duration-ticks line
        // among them is used as its slot, which relies on the keys filling the page from slot 0
        // without gaps.
        int slot = keys.indexOf(keys.stream().filter(l -> l.contains("\"duration-ticks\"")).findFirst().orElseThrow());
        assertPrinted(run("click Alex " + slot), "Editing duration-ticks. Type the new value, or cancel.");
        // The reply is checked one tick later; the error carries the number parser's message for
        // the rejected text.
        assertPrinted(run("chat Alex soon", "tick 1"), "Not saved: For input string: \"soon\"");
        String[] reopen = {"as Alex adadmin", "click Alex 28", "click Alex 2", "click Alex " + slot};
        run(reopen);
        assertPrinted(run("chat Alex cancel", "tick 1"), "Edit cancelled.");
        run(reopen);
        out = run("chat Alex 40", "tick 1");
        assertPrinted(out, "Saved with backup.");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[Bob]")), "the value is not broadcast");
        assertEquals(40, YamlConfiguration.loadConfiguration(file.toFile()).get("duration-ticks"));
        try (var backups = Files.list(dir.resolve("plugins/Airdrops/admin-backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            assertTrue(backup.getFileName().toString().endsWith("-delivery.yml"));
            // The backup keeps the value from before the save, 160, while the live file now holds
            // 40.
            assertEquals(160, YamlConfiguration.loadConfiguration(backup.toFile()).get("duration-ticks"));
        }
        // Someone else changes the value between choosing the field and typing.
        run("click Alex " + slot);
        Files.writeString(file, Files.readString(file).replace("duration-ticks: 40", "duration-ticks: 60"));
        // The prompt remembers the 40 it showed; with 60 now on disk, the reply of 80 is refused
        // instead of overwriting the other change.
        assertPrinted(run("chat Alex 80", "tick 1"), "Value changed since you opened it.");
        // After that refusal the prompt is gone, so ordinary chat reaches Bob again.
        assertPrinted(run("chat Alex hello"), "[Bob] chat: <Alex> hello");
    }

    /**
     * New text must parse as the existing value's type (integer, boolean, one-line list or
     * string), ingredient prices must be positive, section and unknown keys are refused, and files
     * outside the editable content set are refused.
     */
    @Test
    void editCommandKeepsTypeAndRefusesWrongOnes() throws Exception {
        bootLegacy();
        run("join Alex op");
        String[][] cases = {
            {"delivery.yml height 30", "Saved with backup."},
            {"delivery.yml height 30.5", "Not saved: For input string: \"30.5\""},
            {"delivery.yml enabled yes", "Not saved: Use true or false."},
            {"delivery.yml enabled true", "Saved with backup."},
            {"config.yml discord.command.message hello", "Not saved: Enter a one-line YAML list"},
            {"config.yml discord.command.message ['&aOne', Two]", "Saved with backup."},
            {"config.yml discord.invite https://invite.example/new here", "Saved with backup."},
            {"exchange-landmarks.yml offers.landmark_rare_lanterns.cost.salvage 0", "Not saved: Ingredient prices must be positive."},
            {"delivery.yml visual x", "Choose an existing value key."},
            {"delivery.yml missing 1", "Choose an existing value key."},
            {"plugin.yml name x", "That file is not editable content."},
            {"landmarks/manifest.yml files []", "That file is not editable content."},
            {"events/epic_ambush.yml display-name &cAmbush", "Saved with backup."},
        };
        // Each case runs as an op through the edit subcommand and checks its single expected
        // reply.
        for (String[] c : cases) assertPrinted(run("as Alex adadmin edit " + c[0]), c[1]);
        // With a file name and no key, the command opens the owner panel instead of editing.
        assertPrinted(run("as Alex adadmin edit delivery.yml"), "opened: \"AirDrops - owner controls\"");
        Path data = dir.resolve("plugins/Airdrops");
        YamlConfiguration delivery = YamlConfiguration.loadConfiguration(data.resolve("delivery.yml").toFile());
        assertEquals(30, delivery.get("height"));
        assertEquals(true, delivery.get("enabled"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals(List.of("&aOne", "Two"), config.get("discord.command.message"));
        assertEquals("https://invite.example/new here", config.get("discord.invite"));
        // Five cases print Saved with backup, and each of those saves leaves one backup file,
        // giving five.
        try (var backups = Files.list(data.resolve("admin-backups"))) { assertEquals(5, backups.count()); }
    }
}
