/*
 * Checks how a reward crate is delivered: a chest item and armour stands descend over a protected
 * spot, and the real chest appears at touchdown. Each player sees the stand or item that fits
 * their client and resource pack. The static helpers spot and has parse printed command output;
 * spot is also used by the dashboard test. Further tests cover landmark crates that wait for an
 * event's objectives, validation of delivery.yml on reload with fallback to a vanilla chest, and
 * clearing a drop mid-descent.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class DeliveryJobsTest extends StandInTest {
    /**
     * Joins all lines so the Location line is found anywhere, fails showing the whole output if it
     * is absent, and returns the three integers space-separated; X: -12 Y: 64 Z: 30 becomes "-12
     * 64 30".
     */
    static String spot(List<String> out) {
        Matcher m = Pattern.compile("Location: X: (-?\\d+) Y: (-?\\d+) Z: (-?\\d+)").matcher(String.join("\n", out));
        assertTrue(m.find(), String.join("\n", out));
        return m.group(1) + " " + m.group(2) + " " + m.group(3);
    }

    /**
     * True when any output line contains the text as a substring.
     */
    static boolean has(List<String> out, String text) { return out.stream().anyMatch(l -> l.contains(text)); }

    /**
     * Default delivery: the spot stays air while the crate falls, placing a block there is
     * refused, and touchdown comes at tick 160, checked one tick early and then exactly.
     */
    @Test
    void crateDescendsOntoProtectedSpotAndKeepsItsContents() throws Exception {
        boot();
        List<String> out = run("join Alex op", "airdrop test common");
        assertPrinted(out, "reward crate is descending!");
        String at = spot(out);
        assertPrinted(run("look " + at), "minecraft:air");
        out = run("tick 40", "entities");
        assertPrinted(out, "ARMOR_STAND");
        String[] xyz = at.split(" ");
        // The chest item hangs over the block centre, so its X is the block X plus half, e.g. 12
        // becomes 12.5; the trailing space stops a longer number with the same prefix from
        // matching.
        assertPrinted(out, "ITEM CHEST x1 at world " + (Integer.parseInt(xyz[0]) + .5) + " ");
        Player alex = server.server().getPlayerExact("Alex");
        for (Entity e : alex.getWorld().getEntities())
            if (!(e instanceof Player)) assertEquals(e instanceof ArmorStand s && !s.getEquipment().getHelmet().getItemMeta().hasItemModel(), alex.canSee(e), "a Java player without the pack sees only the plain chest");
        assertPrinted(run("give Alex STONE", "place Alex " + at), "placement refused");
        // 40 plus 119 ticks is 159, one short of the 160-tick descent.
        out = run("tick 119");
        assertFalse(has(out, "touched down"));
        assertPrinted(run("tick 1"), "The reward crate has touched down!");
        out = run("look " + at, "entities");
        assertPrinted(out, "minecraft:chest");
        assertPrinted(out, "slot 0:");
        // After touchdown the descending stand and chest item are both gone.
        assertFalse(has(out, "ARMOR_STAND") || has(out, "ITEM CHEST"));
        // Once landed, a block can be placed at the neighbouring X at height 64.
        assertFalse(has(run("give Alex STONE", "place Alex " + (Integer.parseInt(xyz[0]) + 1) + " 64 " + xyz[2]), "refused"));
    }

    /**
     * A Java player reporting the configured pack id as loaded sees the custom-model stand and not
     * the plain one.
     */
    @Test
    void javaPlayerWithTheConfiguredPackSeesOnlyTheCustomCrate() throws Exception {
        boot();
        String pack = "0e6ac1f2-0000-4000-8000-000000000001";
        // Rewrites delivery.yml with only enabled and a visual section naming the model and the
        // Java pack id that Bea reports loading.
        Files.writeString(dir.resolve("plugins/Airdrops/delivery.yml"), "enabled: true\nvisual: {item-model: airdrops:supply_crate, java-pack-id: " + pack + "}\n");
        run("airdrop reload", "join Alex op", "join Bea", "pack Bea " + pack + " SUCCESSFULLY_LOADED", "airdrop test common", "tick 20");
        Player bea = server.server().getPlayerExact("Bea");
        boolean custom = false;
        for (Entity e : bea.getWorld().getEntities())
            if (e instanceof ArmorStand s) {
                boolean model = s.getEquipment().getHelmet().getItemMeta().hasItemModel();
                assertEquals(model, bea.canSee(e));
                // Records that at least one custom-model stand exists, so the per-stand checks are
                // not met vacuously.
                custom |= model;
            }
        assertTrue(custom, "the custom-model stand is there");
    }

    /**
     * The Bedrock proxy config is written before boot so it is present at startup, listing the
     * pack by uuid and mapping the crate model to a head-slot item; delivery.yml then pins the
     * pack by the SHA-256 of the file's first contents.
     */
    @Test
    void bedrockPlayerOfferedTheConfiguredPackSeesTheCustomCrate() throws Exception {
        Path geyser = Files.createDirectories(dir.resolve("plugins/Geyser-Spigot"));
        String pack = "3f2a1c4e-0000-4000-8000-000000000001";
        Files.writeString(geyser.resolve("crate.mcpack"), "crate pack v1");
        Files.writeString(geyser.resolve("config.yml"), "gameplay: {force-resource-packs: true, enable-custom-content: true}\nresource-packs: [{uuid: " + pack
                + ", file: crate.mcpack}]\nchest-items: [{model: airdrops:supply_crate, bedrock-identifier: airdrops:supply_crate, equippable-slot: HEAD}]\n");
        boot();
        // Lower-case hex digest of the v1 pack bytes.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(geyser.resolve("crate.mcpack"))));
        Files.writeString(dir.resolve("plugins/Airdrops/delivery.yml"), "enabled: true\nvisual:\n  item-model: airdrops:supply_crate\n"
                + "  bedrock: {mode: required-pack, pack-id: " + pack + ", sha256: '" + sha + "'}\n");
        // Ann joins while the file still matches the pinned hash, so she is given the custom
        // crate.
        run("airdrop reload", "join Alex op", "bedrock Ann");
        // Bea is offered the pack after its file changed, so its hash no longer matches.
        Files.writeString(geyser.resolve("crate.mcpack"), "crate pack v2");
        assertPrinted(run("bedrock Bea", "airdrop test common", "tick 20"), "reward crate is descending!");
        Player alex = server.server().getPlayerExact("Alex"), ann = server.server().getPlayerExact("Ann"), bea = server.server().getPlayerExact("Bea");
        for (Entity e : ann.getWorld().getEntities()) {
            if (e instanceof Player) continue;
            // A stand whose helmet carries an item model is the custom crate; Ann sees only it,
            // Bea only the dropped chest item, Alex only the plain stand.
            boolean custom = e instanceof ArmorStand s && s.getEquipment().getHelmet().getItemMeta().hasItemModel();
            assertEquals(custom, ann.canSee(e), "Ann sees only the custom crate");
            assertEquals(e instanceof Item, bea.canSee(e), "Bea sees only the dropped chest item");
            assertEquals(e instanceof ArmorStand && !custom, alex.canSee(e), "Alex (Java) sees only the plain chest");
        }
    }

    /**
     * Sets up a legacy layout before boot: config.yml copied from the bundled resources, a
     * delivery.yml with height 10 and a 40-tick descent, and one landmark event whose single stage
     * is a one-husk wave; settings, when not null, goes to landmarks/settings.yml.
     */
    private Path legacyLandmark(String settings) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/Airdrops/landmarks/events"));
        // data sits two levels below plugins/Airdrops, so ../../ reaches the plugin folder.
        Files.copy(Path.of("src/main/resources/config.yml"), data.resolve("../../config.yml"));
        Files.writeString(data.resolve("../../delivery.yml"), "enabled: true\nheight: 10\nduration-ticks: 40\nvisual: {item-model: airdrops:supply_crate}\n");
        Files.writeString(data.resolve("lm_common_recovery.yml"), "id: lm_common_recovery\nstages:\n  - {id: clear, type: WAVE, entity: HUSK, amount: 1}\n");
        if (settings != null) Files.writeString(data.resolve("../settings.yml"), settings);
        boot();
        return data;
    }

    /**
     * The crate does not descend until the event is completed; killing the one spawned mob
     * completes it, and 40 ticks later, the descent set in legacyLandmark, the chest at 0 65 14
     * holds the landmark loot.
     */
    @Test
    void landmarkCrateWaitsForItsObjectives() throws Exception {
        legacyLandmark(null);
        List<String> out = run("join Alex op", "as Alex airdrop landmark ruined_outpost", "tick 100", "entities");
        assertPrinted(out, "landmark is ready! Complete its objectives to call in the reward crate.");
        assertFalse(has(out, "touched down") || has(out, "ARMOR_STAND"));
        assertPrinted(run("give Alex STONE", "place Alex 0 65 14"), "placement refused");
        // Takes the entity id from the first entities line for a zombie or husk; 100 damage kills
        // it.
        String mob = out.stream().filter(l -> l.matches("\\d+ (ZOMBIE|HUSK) .*")).findFirst().orElseThrow().split(" ")[0];
        out = run("hit Alex " + mob + " 100", "tick 20", "entities");
        assertPrinted(out, "Completed event 'lm_common_recovery'");
        assertPrinted(out, "ITEM CHEST x1");
        out = run("tick 40", "look 0 65 14");
        assertPrinted(out, "The reward crate has touched down!");
        assertPrinted(out, "Weathered Gear");
    }

    @Test
    void landmarkWithoutObjectivesDescendsAtOnce() throws Exception {
        // With events switched off in the landmark settings, the crate starts descending as soon
        // as the landmark is called.
        legacyLandmark("enabled: true\nevents-enabled: false\n");
        List<String> out = run("join Alex op", "as Alex airdrop landmark ruined_outpost");
        assertPrinted(out, "reward crate is descending!");
        assertPrinted(run("tick 40", "look 0 65 14"), "The reward crate has touched down!");
    }

    /**
     * Each bad delivery.yml is rejected on reload with its reason, while the running definitions
     * stay in use.
     */
    @Test
    void deliverySettingsAreCheckedOnReload() throws Exception {
        boot();
        // The Bedrock proxy plugin is disabled first, so the required-pack case later has to fall
        // back.
        server.server().getPluginManager().disablePlugin(server.server().getPluginManager().getPlugin("Geyser-Spigot"));
        Path file = dir.resolve("plugins/Airdrops/delivery.yml");
        String[][] cases = {
            {"enabled: true\nheight: 100\n", "Delivery height must be 2..64"},
            {"enabled: true\nheight: high\n", "Delivery height must be numeric"},
            {"enabled: true\nduration-ticks: 30.5\n", "duration-ticks must be a whole number"},
            {"enabled: true\nkeep-small-structures: 1\n", "keep-small-structures must be true or false"},
            {"enabled: true\nvisual: {java-pack-id: pack-1}\n", "Invalid delivery Java pack UUID"},
            {"enabled: true\nvisual: {item-model: 'Bad Model'}\n", "Invalid delivery item model key"},
            {"enabled: true\nvisual: {bedrock: {mode: geyser}}\n", "Bedrock delivery mode must be vanilla or required-pack"},
        };
        for (String[] c : cases) {
            Files.writeString(file, c[0]);
            assertPrinted(run("airdrop reload"), "Content reload rejected; running definitions retained: " + c[1]);
        }
        // A blank item model is allowed; the crate still lands (duration from the new file).
        Files.writeString(file, "enabled: true\nduration-ticks: 20\nvisual: {item-model: ''}\n");
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
        // duration-ticks is 20 in this file, so 20 ticks are enough to land.
        assertPrinted(run("join Alex op", "airdrop test rare", "tick 20"), "The reward crate has touched down!");
        // Required-pack mode without a running Bedrock proxy (disabled at the start) falls back to the vanilla chest.
        Files.writeString(file, "enabled: true\nduration-ticks: 20\nvisual:\n  item-model: airdrops:supply_crate\n  bedrock:\n    mode: required-pack\n"
                + "    pack-id: 3f2a1c4e-0000-4000-8000-000000000001\n    sha256: '" + "ab".repeat(32) + "'\n");
        // The pinned hash is 64 hex characters, the length of a SHA-256 digest, so its format
        // passes and the warning names the unavailable proxy.
        assertPrinted(run("airdrop reload"), "Bedrock delivery uses vanilla chest: Geyser-Spigot is unavailable");
        assertPrinted(run("airdrop test rare", "tick 20"), "The reward crate has touched down!");
        // With delivery disabled, a test drop lands at once as a chest block with no descent.
        Files.writeString(file, "enabled: false\n");
        run("airdrop reload");
        List<String> out = run("airdrop test common");
        assertPrinted(out, "has landed!");
        assertPrinted(run("look " + spot(out)), "minecraft:chest");
    }

    /**
     * Clearing 10 ticks in removes the stand and item; 200 more ticks, past the 160-tick descent,
     * bring no touchdown, and only one player line remains.
     */
    @Test
    void clearingMidDescentRemovesTheCosmetics() throws Exception {
        boot();
        run("join Alex op", "airdrop test common", "tick 10");
        assertPrinted(run("airdrop clear"), "Active drop and arena cleared");
        List<String> out = run("tick 200", "entities");
        assertFalse(has(out, "touched down") || has(out, "ARMOR_STAND") || has(out, "ITEM CHEST"));
        assertEquals(1, out.stream().filter(l -> l.contains("PLAYER")).count());
    }
}
