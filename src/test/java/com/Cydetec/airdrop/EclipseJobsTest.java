/*
 * Boots a legacy install, sets world time and ticks to drive the cycle, and reads live entities,
 * potion effects, inventories and printed output. mobs, player and eclipseFile are shared lookups
 * into the running server and the plugin folder. Several tests edit eclipse.yml as text before
 * boot or before adeclipse reload, so they rely on the exact fragments in the bundled file. A
 * reload with a bad value leaves the earlier settings in force.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Eclipse nights, shards, the Night Market, gear abilities and the admin commands, on a legacy install. */
class EclipseJobsTest extends StandInTest {
    /**
     * The bundled eclipse.yml, used as the base text for edited copies.
     */
    private static final String ECLIPSE = "src/main/resources/eclipse.yml";

    /**
     * Living entities of one type in the world named world.
     */
    private List<LivingEntity> mobs(EntityType type) { return server.server().getWorld("world").getLivingEntities().stream().filter(e -> e.getType() == type).toList(); }
    private Player player(String name) { return server.server().getPlayerExact(name); }
    private Path eclipseFile() { return dir.resolve("plugins/Airdrops/eclipse.yml"); }

    /**
     * With drops set to exactly 2 shards at chance 1.0 and a player cap of 3, three kills yield
     * stacks of 2, then 1, then nothing, which sorted gives [1, 2].
     */
    @Test
    void automaticNightEmpowersMobsWhoseKillsDropShardsUpToTheCap() throws Exception {
        // The folder must exist before the edited copy is written, because boot has not run yet.
        Files.createDirectories(eclipseFile().getParent());
        Files.writeString(eclipseFile(), Files.readString(Path.of(ECLIPSE)).replace("min: 1, max: 2, chance: 0.3, player-cap: 64", "min: 2, max: 2, chance: 1.0, player-cap: 3"));
        bootLegacy();
        assertFalse(run("join Alex op", "tick 60").stream().anyMatch(l -> l.contains("ECLIPSE")));
        // Time 14000 lies inside the 13000-23000 night window, so the automatic Eclipse begins
        // within 40 ticks.
        assertPrinted(run("time 14000", "tick 40"), "[Alex] title: ECLIPSE HAS BEGUN / Umbral Eclipse - Hunt empowered mobs!");
        run("spawn ZOMBIE 3 64 3", "spawn ZOMBIE 4 64 3", "spawn ZOMBIE 5 64 3", "spawn COW 6 64 3", "tick 1");
        // Zombies are raised to 25 health while the cow keeps the base 20.
        assertTrue(mobs(EntityType.ZOMBIE).stream().allMatch(z -> z.getMaxHealth() == 25 && z.getHealth() == 25));
        assertEquals(20, mobs(EntityType.COW).get(0).getMaxHealth());
        assertPrinted(run("adeclipse status"), "world: Umbral Eclipse, ");
        for (LivingEntity zombie : mobs(EntityType.ZOMBIE)) run("hit Alex " + zombie.getEntityId() + " 100");
        List<Integer> shards = server.server().getWorld("world").getEntities().stream().filter(e -> e instanceof Item i && i.getItemStack().getType() == org.bukkit.Material.PRISMARINE_CRYSTALS)
                .map(e -> ((Item) e).getItemStack().getAmount()).sorted().toList();
        assertEquals(List.of(1, 2), shards);
        assertPrinted(run("time 23500", "tick 20"), "[Alex] title: ECLIPSE HAS ENDED / The Eclipse has faded.");
        // The next night is a quiet one.
        assertFalse(run("tick 24000").stream().anyMatch(l -> l.contains("ECLIPSE HAS BEGUN")));
        // The recorded last event day stays 0 after the quiet night.
        assertPrinted(run("adeclipse status"), "last event day 0");
    }

    /**
     * Ten shards buy the 6-shard charm once, leaving 4, so a second buy fails; slot 15 of the
     * confirm page returns to the market, the exchange menu's slot 22 also opens it, and the
     * console cannot open the shop.
     */
    @Test
    void nightMarketSellsGearForShardsAfterAConfirm() throws Exception {
        bootLegacy();
        List<String> out = run("join Alex op", "adeclipse give Alex shard 10", "as Alex adeclipse shop");
        assertPrinted(out, "[Alex] opened: \"Eclipse | Night Market\" (54 slots)");
        assertPrinted(out, "slot 23: ECHO_SHARD x1 \"Eclipse Nightwatch Charm\"");
        out = run("click Alex 23", "tick 1");
        assertPrinted(out, "[Alex] opened: \"Confirm Eclipse Purchase\" (27 slots)");
        assertPrinted(out, "slot 11: LIME_DYE x1 \"Buy for 6 Eclipse Shards\"");
        assertPrinted(run("click Alex 11", "tick 1"), "[Alex] chat: Purchased Eclipse Nightwatch Charm");
        out = run("inv Alex");
        assertPrinted(out, "PRISMARINE_CRYSTALS x4 \"Eclipse Shard\"");
        assertPrinted(out, "ECHO_SHARD x1 \"Eclipse Nightwatch Charm\"");
        assertPrinted(run("click Alex 23", "tick 1", "click Alex 11", "tick 1"), "[Alex] chat: Not enough Eclipse Shards");
        assertPrinted(run("click Alex 15", "tick 1"), "[Alex] opened: \"Eclipse | Night Market\"");
        assertPrinted(run("close Alex", "as Alex adexchange", "click Alex 22", "tick 1"), "[Alex] opened: \"Eclipse | Night Market\"");
        assertPrinted(run("adeclipse shop"), "Open the shop in game");
    }

    /**
     * The hold numbers assume the eight items land in hotbar slots 0..7 in give order. Using 0 to
     * 3 and holding 7 for 40 ticks at night grants night vision, speed and haste. Slot 6 weakens a
     * hit zombie, 4 is the charm with a cooldown and 5 the tonic that is consumed.
     */
    @Test
    void gearAbilitiesWorkAtNightOnly() throws Exception {
        bootLegacy();
        run("join Alex op", "time 14000");
        for (String id : List.of("dusk_helmet", "dusk_chestplate", "dusk_leggings", "dusk_boots", "nightwatch_charm", "eclipse_tonic", "moonfang", "umbral_pickaxe"))
            run("adeclipse give Alex " + id + " 1");
        run("useair Alex", "hold Alex 1", "useair Alex", "hold Alex 2", "useair Alex", "hold Alex 3", "useair Alex", "hold Alex 7", "tick 40");
        Player alex = player("Alex");
        assertTrue(alex.hasPotionEffect(PotionEffectType.NIGHT_VISION) && alex.hasPotionEffect(PotionEffectType.SPEED) && alex.hasPotionEffect(PotionEffectType.HASTE));
        run("hold Alex 6", "spawn ZOMBIE 2 64 2", "spawn ZOMBIE 3 64 2");
        for (LivingEntity zombie : mobs(EntityType.ZOMBIE)) run("hit Alex " + zombie.getEntityId() + " 1");
        // Only one of the two zombies hit ends up weakened, so the effect does not land on every
        // hit.
        assertEquals(1, mobs(EntityType.ZOMBIE).stream().filter(z -> z.hasPotionEffect(PotionEffectType.WEAKNESS)).count());
        assertPrinted(run("hold Alex 4", "useair Alex"), "[Alex] chat: The Nightwatch Charm awakens.");
        assertPrinted(run("useair Alex"), "[Alex] chat: This Eclipse ability is cooling down.");
        assertPrinted(run("hold Alex 5", "useair Alex"), "[Alex] chat: Eclipse Tonic consumed.");
        assertTrue(alex.hasPotionEffect(PotionEffectType.ABSORPTION) && alex.getInventory().getItem(5) == null);
        // At time 1000, outside 13000-23000, abilities are refused and the message shows both the
        // time and the window.
        assertPrinted(run("time 1000", "hold Alex 4", "useair Alex"), "Eclipse abilities need world night (time 1000; window 13000-23000)");
    }

    /**
     * Status is open to non-ops and reports schedule, world state and held gear. Start needs op,
     * night, a known variant and an enabled world. Give needs an online player, 1..64 shards and
     * one gear item per call.
     */
    @Test
    void statusAndAdminCommands() throws Exception {
        bootLegacy();
        List<String> out = run("join Alex op", "join Bob", "as Bob adeclipse status");
        assertPrinted(out, "[Bob] chat: Eclipse: enabled; chance 100.0% ; quiet nights 5");
        assertPrinted(out, "[Bob] chat: world: inactive; world time 1000; tracked mobs 0; last event day -1");
        assertPrinted(out, "[Bob] chat: Held Eclipse item: none; full armour set: none");
        assertPrinted(run("as Bob adeclipse start"), "[Bob] chat: No permission");
        assertPrinted(run("adeclipse start world"), "Start at night; Eclipse does not change world time");
        run("time 14000");
        assertPrinted(run("adeclipse start world nope"), "Unknown variant");
        assertPrinted(run("adeclipse start world_nether"), "Eclipse is disabled or this world is not enabled");
        assertPrinted(run("adeclipse start"), "Specify a valid world");
        out = run("adeclipse start world umbral");
        assertPrinted(out, "Eclipse started.");
        assertPrinted(out, "[Bob] title: ECLIPSE HAS BEGUN");
        assertPrinted(run("adeclipse start world umbral"), "An Eclipse is already running here");
        assertPrinted(run("adeclipse stop world"), "[Alex] title: ECLIPSE HAS ENDED / Stopped by an administrator.");
        assertPrinted(run("adeclipse give Bob shard 3", "inv Bob"), "PRISMARINE_CRYSTALS x3 \"Eclipse Shard\"");
        assertPrinted(run("adeclipse give Zed shard 3"), "Player must be online");
        assertPrinted(run("adeclipse give Bob moonfang 2"), "Give one gear item at a time");
        assertPrinted(run("adeclipse give Bob shard 65"), "Amount must be 1..64");
        assertPrinted(run("adeclipse give Bob nope 1"), "Unknown Eclipse item");
        // Reloading while an Eclipse runs ends it before the file is applied.
        assertPrinted(run("adeclipse start world umbral", "adeclipse reload"), "Eclipse configuration reloaded. Active events ended safely.");
        // chance 2 is outside 0..1, so the reload is rejected and status still shows 100%.
        Files.writeString(eclipseFile(), Files.readString(eclipseFile()).replace("chance: 1.0", "chance: 2"));
        assertPrinted(run("adeclipse reload"), "schedule.chance must be 0..1");
        assertPrinted(run("adeclipse status"), "chance 100.0%");
    }

    /**
     * A saved empowered mob keeps its 25 health across the restart until the first tick, when it
     * returns to the base 20.
     */
    @Test
    void mobsEmpoweredBeforeACrashLoseTheBoostAtTheNextStart() throws Exception {
        bootLegacy();
        run("join Alex op", "time 14000", "adeclipse start world umbral", "spawn ZOMBIE 3 64 3", "tick 1");
        assertEquals(25, mobs(EntityType.ZOMBIE).get(0).getMaxHealth());
        // The autosave keeps the empowered zombie; the crash skips the disable step that ends the Eclipse.
        run("tick 6000", "crash");
        boot();
        assertEquals(25, mobs(EntityType.ZOMBIE).get(0).getMaxHealth());
        // The restoring pass happens on the first tick after start, not during boot itself.
        run("tick 1");
        assertEquals(20, mobs(EntityType.ZOMBIE).get(0).getMaxHealth());
    }

    /**
     * A directory at the temporary state path makes saving the state fail, which pauses Eclipse;
     * admins see the exception, others only see disabled, and after the directory is removed a
     * reload lets a start succeed.
     */
    @Test
    void aPausedEclipseTellsOnlyAdminsWhyAndReloadResumesIt() throws Exception {
        // Created before boot so the temporary state path is blocked from the start.
        Files.createDirectories(dir.resolve("plugins/Airdrops/eclipse-state.yml.tmp"));
        bootLegacy();
        assertPrinted(run("join Alex op", "join Bob", "time 14000", "tick 40"), "[SEVERE] [Airdrops] Eclipse paused after an error");
        assertPrinted(run("adeclipse status"), "Paused because: java.lang.IllegalStateException: Could not persist Eclipse state");
        List<String> out = run("as Bob adeclipse status");
        assertPrinted(out, "[Bob] chat: Eclipse: disabled;");
        assertFalse(out.stream().anyMatch(l -> l.contains("Paused")), String.join("\n", out));
        Files.delete(dir.resolve("plugins/Airdrops/eclipse-state.yml.tmp"));
        assertPrinted(run("adeclipse reload", "adeclipse start world"), "[Bob] title: ECLIPSE HAS BEGUN");
    }
}
