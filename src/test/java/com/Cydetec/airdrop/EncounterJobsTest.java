/*
 * Drives the plugin with console-style command lines and checks both the printed output and the
 * entities left in the world named "world". The tests cover boss spawning, veteran returns from
 * stored history, staged and landmark events, tier-locked crates, reward payouts, leashing, chunk
 * reloads and boss visuals. Each test boots the plugin, either with the legacy setup or after
 * writing YAML under plugins/Airdrops. It then sends lines through run, advances time with "tick",
 * and inspects mobs by type. The hits helper turns the mobs present at call time into one "hit"
 * line each, so later waves need a fresh call.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.junit.jupiter.api.Test;

/** Bosses, events, tier encounters and their upkeep, run from console lines on a legacy install. */
class EncounterJobsTest extends StandInTest {
    /**
     * Joins all arguments and splits them again on newlines, so a multi-line argument such as the
     * output of hits becomes one command per line. For example, run("tick 40", "hit A 1 100\nhit A
     * 2 100") sends three lines.
     */
    @Override protected List<String> run(String... lines) { return super.run(String.join("\n", lines).split("\n")); }

    private World world() { return server.server().getWorld("world"); }
    /**
     * Keeps the world's own ordering, so get(0) in the tests means the first mob of that type the
     * world lists, not any particular spawn.
     */
    private List<LivingEntity> mobs(EntityType type) { return world().getLivingEntities().stream().filter(e -> e.getType() == type).toList(); }
    private List<Entity> all(EntityType type) { return world().getEntities().stream().filter(e -> e.getType() == type).toList(); }
    /**
     * Formats only x, y and z separated by spaces, which is the shape the tp, use and tpentity
     * lines take; the world is dropped.
     */
    private static String at(Location l) { return l.getX() + " " + l.getY() + " " + l.getZ(); }
    /** Console lines that hit every mob of the type (or, with null, every mob an encounter tracks). */
    private String hits(String player, EntityType type, int damage) {
        // A null type selects mobs the event manager tracks, whatever their kind. The list is read
        // when hits is called, which is before run executes any of the lines it is passed along
        // with.
        return world().getLivingEntities().stream().filter(e -> type == null ? plugin.getEventManager().tracksMob(e.getUniqueId()) : e.getType() == type)
                .map(e -> "hit " + player + " " + e.getEntityId() + " " + damage).collect(Collectors.joining("\n"));
    }
    /**
     * Creates parent folders as needed and overwrites any existing file. Files written before boot
     * or "airdrop reload" are the ones the plugin reads.
     */
    private Path data(String name, String text) throws Exception {
        Path file = dir.resolve("plugins/Airdrops/" + name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }
    /**
     * Reads the shipped config relative to the working directory. Callers edit it with
     * String.replace, which changes nothing if the searched text is absent.
     */
    private String config() throws Exception { return Files.readString(Path.of("src/main/resources/config.yml")); }

    @Test
    void bossSpawnCommandSpawnsAheadWithBarAndStats() throws Exception {
        bootLegacy();
        List<String> out = run("join Alex op", "as Alex airdrop boss spawn infernal_golem");
        assertPrinted(out, "[Alex] bossbar: Infernal Golem [100%]");
        assertPrinted(out, "[Alex] chat: Spawned boss: infernal_golem");
        LivingEntity golem = mobs(EntityType.WITHER_SKELETON).get(0);
        assertEquals(150, golem.getMaxHealth());
        assertEquals(7, golem.getAttribute(Attribute.ATTACK_DAMAGE).getValue());
        // The spawn position is checked exactly, so changes to how far ahead of the player a boss
        // is placed will fail here.
        assertEquals(5.5, golem.getLocation().getZ());
        assertPrinted(run("as Alex airdrop boss spawn nope"), "Unknown boss: nope");
        assertPrinted(run("as Alex airdrop boss spawn"), "Usage: /airdrop boss spawn <boss-id>");
        // Without "as Alex" the line runs from the console, and boss spawning needs a player for
        // its position.
        assertPrinted(run("airdrop boss spawn infernal_golem"), "This command must be used by a player.");
        // A boss outside an event is defeated without credit or a damage broadcast.
        out = run("hit Alex " + golem.getEntityId() + " 500", "airdrop history");
        // The joined output is passed as the failure message, so a failing run shows everything
        // that was printed.
        assertFalse(out.stream().anyMatch(l -> l.contains("TOP BOSS DAMAGE")), String.join("\n", out));
        assertPrinted(out, "| DEFEATED | fights 1 | escapes 0 | NONE");
        assertPrinted(out, "[Alex] bossbar: (removed) Infernal Golem");
        // Health above the server's cap keeps the mob's own, and the boss is still tracked.
        data("bosses/giant.yml", "id: giant\nprovider: AIRDROPS\nentity: ZOMBIE\ndisplay-name: Giant\nstats: {health: 5000, damage: 7}\n");
        // The reload is what makes the new bosses/giant.yml visible; spawning before it would
        // report an unknown boss.
        out = run("airdrop reload", "as Alex airdrop boss spawn giant");
        assertPrinted(out, "Boss 'giant' health exceeds this server's attribute limits; using base health.");
        assertPrinted(out, "[Alex] chat: Spawned boss: giant");
        assertTrue(plugin.getBossManager().isAirdropsBoss(mobs(EntityType.ZOMBIE).get(0).getUniqueId()));
    }

    @Test
    void veteranReturnsWithAbilityRivalsGuardAndCosmetics() throws Exception {
        data("config.yml", config());
        data("mob-cosmetics.yml", "enabled: true\ncustom-models: true\n");
        // Two retreated identities of the same boss type: one with two escapes, FURY and a
        // remembered rival Bob, and one with a single escape and REINFORCEMENTS. The direct spawn
        // below takes the two-escape identity, and the event later takes the other.
        data("boss-history.yml", """
                bosses:
                  a0000000-0000-0000-0000-000000000001: {type: infernal_golem, name: Golem, status: RETREATED, encounters: 2, escapes: 2, ability: FURY, last-seen: 1,
                    opponents: {b0000000-0000-0000-0000-000000000002: {name: Bob, damage: 40.0}}}
                  a0000000-0000-0000-0000-000000000003: {type: infernal_golem, name: Golem, status: RETREATED, encounters: 1, escapes: 1, ability: REINFORCEMENTS, last-seen: 2}
                """);
        // Uses boot rather than bootLegacy so the config and cosmetics files written above are
        // read.
        boot();
        List<String> out = run("join Alex op", "as Alex airdrop boss spawn infernal_golem", "tick 2");
        assertPrinted(out, "Veteran Infernal Golem returns after 2 escape(s)! Ability: FURY");
        assertPrinted(out, "Remembered rivals: Bob (40.0 damage)");
        assertPrinted(out, "[Alex] bossbar: Veteran Infernal Golem");
        LivingEntity veteran = mobs(EntityType.WITHER_SKELETON).get(0);
        // Health and damage both rise by 20% for two escapes: 150 × 1.2 = 180 and 7 × 1.2 = 8.4.
        // This matches a 10% bonus per escape.
        assertEquals(180, veteran.getMaxHealth(), 1e-9);
        assertEquals(8.4, veteran.getAttribute(Attribute.ATTACK_DAMAGE).getValue(), 1e-9);
        // Only one armor stand exists at this point, and it carries the veteran crown model.
        ArmorStand crown = (ArmorStand) all(EntityType.ARMOR_STAND).get(0);
        assertEquals("airdrops:boss_veteran_crown", crown.getEquipment().getHelmet().getItemMeta().getItemModel().toString());
        // The other retreated identity returns in an event; below 75 % it calls four cosmetic-dressed husks.
        out = run("as Alex airdrop event start infernal_showcase", "tick 45");
        assertPrinted(out, "returns after 1 escape(s)! Ability: REINFORCEMENTS");
        LivingEntity boss = mobs(EntityType.WITHER_SKELETON).stream().filter(e -> e != veteran).findFirst().orElseThrow();
        // One escape gives 150 × 1.1 = 165.
        assertEquals(165, boss.getMaxHealth(), 1e-9);
        // 45 damage leaves 120 of 165, about 72.7%, which crosses the 75% line and calls the guard
        // on the next tick.
        assertPrinted(run("hit Alex " + boss.getEntityId() + " 45", "tick 1"), "The veteran calls its personal guard!");
        assertEquals(4, mobs(EntityType.HUSK).size());
        LivingEntity husk = mobs(EntityType.HUSK).get(0);
        assertEquals(0x755139, ((LeatherArmorMeta) husk.getEquipment().getChestplate().getItemMeta()).getColor().asRGB());
        // A drop chance of 0 means the dressed husks do not drop their chestplates.
        assertEquals(0, husk.getEquipment().getDropChance(org.bukkit.inventory.EquipmentSlot.CHEST));
        assertEquals("airdrops:mob_heavy_mask", husk.getEquipment().getHelmet().getItemMeta().getItemModel().toString());
    }

    @Test
    void eventStartCommandRunsHereAndLandmarkEventsRefuse() throws Exception {
        bootLegacy();
        List<String> out = run("join Alex op", "as Alex airdrop event start epic_ambush");
        assertPrinted(out, "[Alex] chat: Ambush! Defend the airdrop!");
        assertPrinted(out, "Started event: epic_ambush");
        // Stage 1 of epic_ambush spawns two vindicators right away.
        assertEquals(2, mobs(EntityType.VINDICATOR).size());
        out = run("as Alex airdrop event start lm_common_recovery");
        assertPrinted(out, "This event requires a placed landmark and its named zones.");
        assertPrinted(out, "Event 'lm_common_recovery' could not be started. Check the console.");
        assertPrinted(run("as Alex airdrop event start nope"), "Unknown event: nope");
        assertPrinted(run("airdrop event start epic_ambush"), "This command must be used by a player.");
        // The second stage follows once every defender of the first has fallen.
        out = run("tick 40", hits("Alex", EntityType.VINDICATOR, 100), "tick 25");
        assertPrinted(out, "Event 'epic_ambush' starting stage 2/2 ('cover')");
        assertEquals(3, mobs(EntityType.PILLAGER).size());
    }

    @Test
    void tierEncounterLocksTheCrateUntilCompletedAndFailsOnTimeout() throws Exception {
        bootLegacy();
        run("join Alex op", "gamemode Alex survival");
        // The event is picked at random within the epic pool, so only the shared prefix of its id
        // is checked.
        assertPrinted(run("airdrop test epic"), "Selected event 'epic_");
        Location crate = plugin.getAirdropManager().getActiveAirdrop().getContainerLocation();
        // Alex is placed a couple of blocks from the crate, and the 40 ticks let the encounter
        // start before the crate is tried.
        run("tp Alex " + at(crate.clone().add(0.5, 0, 2.5)), "tick 40");
        // While the event is running, using the crate is refused.
        assertPrinted(run("use Alex " + at(crate)), "Complete the event first: epic_");
        List<String> out = run(hits("Alex", null, 100), "tick 25");
        // A second hits call is needed because the first list did not include the mobs of the
        // stage that spawns after the first one falls.
        out.addAll(run(hits("Alex", null, 100), "tick 25"));
        assertPrinted(out, "Completed event 'epic_");
        assertPrinted(run("use Alex " + at(crate)), "Alex is claiming the airdrop!");
        // 12000 ticks is ten minutes at 20 ticks per second, long enough for this event to time
        // out. A timeout still lifts the crate lock.
        out = run("airdrop test epic", "tick 12000");
        assertPrinted(out, "failed: Event timed out.");
        assertFalse(plugin.getAirdropManager().getActiveAirdrop().isEventLocked());
        // Common drops have no events.
        assertFalse(run("airdrop clear", "airdrop test common").stream().anyMatch(l -> l.contains("Selected event")));
    }

    @Test
    void bossFightMovesStagesRanksDamageAndPaysQualifiedParticipantsOnlineAndOnNextJoin() throws Exception {
        // Raising minimum-damage from 0 to 25 leaves Carl, who never hits the boss, without a
        // payout. Alex's 30 damage still qualifies.
        data("events/infernal_invasion.yml", Files.readString(Path.of("src/main/resources/events/infernal_invasion.yml")).replace("minimum-damage: 0", "minimum-damage: 25"));
        bootLegacy();
        run("join Alex op", "join Bob", "join Carl", "gamemode Alex survival", "as Alex airdrop event start infernal_invasion", "tick 40");
        LivingEntity husk = mobs(EntityType.HUSK).get(0);
        // Carl kills one husk, and the hits list sent alongside it (built earlier) covers all
        // husks. The 70 ticks let the boss stage start.
        run("hit Carl " + husk.getEntityId() + " 100", hits("Alex", EntityType.HUSK, 100), "tick 70");
        String golem = String.valueOf(mobs(EntityType.WITHER_SKELETON).get(0).getEntityId());
        // Alex leaves after dealing damage, so the payout must be stored for later. The boss takes
        // 30 + 60 = 90 of 150, leaving 60, which is the 40% on the bar and past the 50% phase.
        List<String> out = run("hit Alex " + golem + " 30", "quit Alex", "hit Bob " + golem + " 60", "tick 1");
        assertPrinted(out, "[Bob] bossbar: Infernal Golem [40%]");
        assertPrinted(out, "The Infernal Golem calls for aid!");
        assertPrinted(out, "Boss phase triggered at 50% health!");
        assertEquals(2, mobs(EntityType.BLAZE).size());
        out = run("hit Bob " + golem + " 500");
        assertPrinted(out, "TOP BOSS DAMAGE");
        // Bob's credited total is 60 + 60 rather than 60 + 500, so a killing blow counts only the
        // health the boss had left.
        assertPrinted(out, "#1 Bob - 120.0 damage");
        assertPrinted(out, "#2 Alex - 30.0 damage");
        // The blazes called by the phase are removed when the boss dies.
        assertTrue(mobs(EntityType.BLAZE).isEmpty());
        assertPrinted(run("tick 25"), "[Bob] chat: The Infernal Invasion is over.");
        assertPrinted(run("inv Bob"), "BLAZE_ROD x4");
        assertFalse(run("inv Carl").stream().anyMatch(l -> l.contains("BLAZE_ROD")));
        Path pending = dir.resolve("plugins/Airdrops/data/pending-rewards.yml");
        // Alex is offline when rewards are paid, so his share goes to pending-rewards.yml.
        assertTrue(Files.readString(pending).contains("BLAZE_ROD:4"));
        // Rejoining delivers the pending items and removes them from the file.
        assertPrinted(run("join Alex", "inv Alex"), "BLAZE_ROD x4");
        assertFalse(Files.readString(pending).contains("BLAZE_ROD"));
        // Stopping the server is what writes achievements.yml, which the next line reads.
        run("stop");
        String awards = Files.readString(dir.resolve("plugins/Airdrops/achievements.yml"));
        assertTrue(awards.contains("waves: 2.0") && awards.contains("damage: 120.0") && awards.contains("bosses: 1.0") && awards.contains("events: 1.0"), awards);
    }

    @Test
    void progressHintsReachPlayersWithin64Blocks() throws Exception {
        bootLegacy();
        // Bob stands 70 blocks along X, outside the 64-block hint range, while Alex stays near the
        // event.
        List<String> out = run("join Alex op", "join Bob", "tp Bob 70 64 0", "as Alex airdrop event start epic_ambush", "tick 40");
        assertPrinted(out, "[Alex] actionbar: Stage 1/2 | Defeat defenders: 2 remaining");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Bob] actionbar")), String.join("\n", out));
    }

    @Test
    void strayDefendersAreLeashedHomeAndStuckLandmarkDefendersMoved() throws Exception {
        // Hints are turned off so that any actionbar line in this test would be a failure.
        data("config.yml", config().replace("progress-hints: true", "progress-hints: false"));
        boot();
        run("join Alex op", "as Alex airdrop event start epic_ambush", "as Alex airdrop landmark ruined_outpost", "tick 40");
        // Spawn order is relied on: the first vindicator is moved far out, the second only a short
        // way, and the landmark's first husk is sunk three blocks.
        LivingEntity stray = mobs(EntityType.VINDICATOR).get(0), near = mobs(EntityType.VINDICATOR).get(1), stuck = mobs(EntityType.HUSK).get(0);
        Location home = stray.getLocation();
        List<String> out = run("tpentity " + stray.getEntityId() + " 40 64 0", "tpentity " + near.getEntityId() + " 10 64 10",
                "tpentity " + stuck.getEntityId() + " " + at(stuck.getLocation().add(0, -3, 0)), "tick 80");
        // The stray is put back at its exact starting location, while the nearby one stays where
        // it was moved.
        assertEquals(home, stray.getLocation());
        assertEquals(10, near.getLocation().getX());
        // After 80 ticks the sunken husk has not been moved yet; it is only raised after the
        // further 40 ticks below.
        assertEquals(62, stuck.getLocation().getY());
        assertFalse(out.stream().anyMatch(l -> l.contains("actionbar")), String.join("\n", out));
        run("tick 40");
        assertEquals(65, stuck.getLocation().getY());
    }

    @Test
    void landmarkHoldAndActivateStagesCompleteThroughPlayers() throws Exception {
        bootLegacy();
        run("join Alex op", "as Alex airdrop landmark ruined_outpost", "tick 20");
        LandmarkContext landmark = plugin.getAirdropManager().getActiveAirdrop().getLandmark();
        // Clearing the husks ends the first stage; the extra 100 ticks let the hold stage start
        // and report 0 seconds held.
        List<String> out = run(hits("Alex", EntityType.HUSK, 100), "tick 25", "tick 100");
        assertPrinted(out, "Stand at the marked point for 15 seconds.");
        assertPrinted(out, "Hold the marked zone: 0/15s");
        // 300 ticks is 15 seconds at 20 ticks per second, matching the hold requirement.
        out = run("tp Alex " + at(landmark.points("hold").get(0)), "tick 300");
        assertPrinted(out, "[Alex] actionbar: Hold position: 15 / 15s");
        assertPrinted(out, "starting stage 3/4 ('terminals')");
        Location east = landmark.points("terminal_east").get(0), west = landmark.points("terminal_west").get(0);
        // Terminals are used through the block just below each point.
        String eastBlock = at(east.clone().add(0, -1, 0)), westBlock = at(west.clone().add(0, -1, 0));
        // The use from 20 blocks away and the repeated use at the terminal are not counted, so
        // exactly one activation is printed.
        out = run("tp Alex " + at(east.clone().add(20, 0, 0)), "use Alex " + eastBlock, "tp Alex " + at(east), "use Alex " + eastBlock, "use Alex " + eastBlock);
        assertEquals(1, out.stream().filter(l -> l.contains("Terminal activated")).count(), String.join("\n", out));
        assertPrinted(out, "[Alex] chat: Terminal activated: 1/2");
        out = run("tp Alex " + at(west), "use Alex " + westBlock);
        assertPrinted(out, "Terminal activated: 2/2");
        assertPrinted(out, "Spawned boss 'legendary_landmark_guardian'");
    }

    @Test
    void bossHistoryRecordsAnExpiryAsAnEscapeAndTheBossReturnsAVeteran() throws Exception {
        // Expiry drops from 45 minutes to 1, and every legendary, infernal_invasion or
        // warden_siege entry in the pool is swapped for infernal_showcase, so the legendary drop
        // starts the golem event.
        data("config.yml", config().replace("expiry-minutes: 45", "expiry-minutes: 1")
                .replaceAll("\\{id: (legendary_\\w+|infernal_invasion|warden_siege)", "{id: infernal_showcase"));
        boot();
        run("join Alex op", "gamemode Alex survival", "airdrop test legendary");
        run("tp Alex " + at(plugin.getAirdropManager().getActiveAirdrop().getLocation().add(0, 0, 3)), "tick 50");
        run("hit Alex " + mobs(EntityType.WITHER_SKELETON).get(0).getEntityId() + " 30");
        // 1200 ticks is one minute, the shortened expiry.
        List<String> out = run("tick 1200");
        assertPrinted(out, "Event 'infernal_showcase' failed: The airdrop expired.");
        assertPrinted(out, "[Alex] chat: The Infernal Golem remains.");
        out = run("airdrop history");
        // An expiry counts as an escape, so the golem is recorded as retreated with one escape.
        assertPrinted(out, "| RETREATED | fights 1 | escapes 1 |");
        assertPrinted(out, "Lifetime rivals: Alex (30.0 damage)");
        assertPrinted(out, "The airdrop expired.");
        assertPrinted(run("airdrop history warden_guardian"), "No boss history found.");
        // The history lookup matches the boss id regardless of case.
        out = run("as Alex airdrop boss spawn infernal_golem", "airdrop history infernal_GOLEM");
        assertPrinted(out, "Veteran Infernal Golem returns after 1 escape(s)!");
        assertPrinted(out, "Remembered rivals: Alex (30.0 damage)");
        // The returned veteran is the same identity, now active with its fight count raised to
        // two.
        assertPrinted(out, "| ACTIVE | fights 2 | escapes 1 |");
    }

    @Test
    void encounterMobsDoNotBurnAndOrphansAreRemovedWhenTheirChunkLoads() throws Exception {
        bootLegacy();
        // The extra zombie is spawned by the command, not by the event, and serves as the control
        // mob.
        run("join Alex op", "tp Alex 1000 64 1000", "tick 20", "as Alex airdrop event start epic_patrol", "spawn ZOMBIE 1000 64 1003", "tick 60");
        LivingEntity wild = world().getNearbyEntities(new Location(world(), 1000, 64, 1003), 0.1, 0.1, 0.1).stream()
                .map(LivingEntity.class::cast).findFirst().orElseThrow();
        // The unprotected zombie loses health during the same 60 ticks in which the patrol zombies
        // keep full health and no fire.
        assertTrue(wild.getHealth() < 20);
        List<LivingEntity> patrol = mobs(EntityType.ZOMBIE).stream().filter(z -> z != wild).toList();
        assertTrue(patrol.size() == 3 && patrol.stream().allMatch(z -> z.getHealth() == 20 && z.getFireTicks() == 0));
        // The encounter times out while its chunk is unloaded; its mobs go when the chunk loads again.
        assertPrinted(run("tp Alex 3000 64 3000", "tick 12000"), "Event 'epic_patrol' failed: Event timed out.");
        run("tp Alex 1000 64 1000", "tick 20");
        // Reloading the chunk removes only the orphaned patrol; the wild zombie stays valid.
        assertTrue(wild.isValid() && patrol.stream().noneMatch(Entity::isValid));
    }

    @Test
    void spawnAnimationIsRestoredWhenTheEntityLoadsAgain() throws Exception {
        // The event file is replaced with one 600-tick ground-rise wave, long enough for the chunk
        // to unload mid-animation.
        data("events/epic_ambush.yml", "id: epic_ambush\nstages:\n  - {type: WAVE, entity: VINDICATOR, amount: 2, animation: {type: GROUND_RISE, duration-ticks: 600}}\n");
        bootLegacy();
        run("join Alex op", "tp Alex 1000 64 1000", "tick 20", "as Alex airdrop event start epic_ambush", "tick 5");
        LivingEntity rising = mobs(EntityType.VINDICATOR).get(0);
        // During the rise the mob has no AI, cannot be hurt and sits below its final height of 64.
        assertTrue(!rising.hasAI() && rising.isInvulnerable() && rising.getLocation().getY() < 64);
        run("tp Alex 3000 64 3000", "tick 300");
        assertFalse(rising.isValid());
        run("tp Alex 1000 64 1000", "tick 20");
        // After the chunk reloads, AI, vulnerability and gravity are given back and the mob stands
        // at 64.
        assertTrue(rising.isValid() && rising.hasAI() && !rising.isInvulnerable() && rising.hasGravity());
        assertEquals(64, rising.getLocation().getY());
    }

    @Test
    void infernalGolemWearsTheRigidModelOrTheBlockDisplayFallback() throws Exception {
        bootLegacy();
        run("join Alex op", "as Alex airdrop event start infernal_showcase", "tick 45");
        LivingEntity golem = mobs(EntityType.WITHER_SKELETON).get(0);
        assertTrue(golem.isInvisible());
        // The golem itself is hidden, and twelve item displays using models under
        // airdrops:infernal_golem/ form its body.
        assertEquals(12, all(EntityType.ITEM_DISPLAY).stream().filter(d -> ((ItemDisplay) d).getItemStack().getItemMeta().getItemModel().toString().startsWith("airdrops:infernal_golem/")).count());
        // The chest core sits 0.36 behind the facing; it stays there when the golem turns to yaw 90.
        Location turned = golem.getLocation();
        turned.setYaw(90);
        golem.teleport(turned);
        run("tick 2");
        Location core = all(EntityType.ITEM_DISPLAY).stream().filter(d -> d.getScoreboardTags().contains("creator_bone_chest_core")).findFirst().orElseThrow().getLocation();
        // At yaw 90 the facing vector is about (-1, 0, 0), so the core lands 0.36 further along X
        // and at the same Z as the golem.
        assertEquals(turned.getX() - 0.36 * turned.getDirection().getX(), core.getX(), 1e-6);
        assertEquals(turned.getZ(), core.getZ(), 1e-6);
        Entity hitbox = all(EntityType.INTERACTION).get(0);
        // Hitting the interaction hitbox passes damage to the golem: 30 of 150 leaves 120, shown
        // as 80%.
        assertPrinted(run("hit Alex " + hitbox.getEntityId() + " 30", "tick 1"), "[Alex] bossbar: Infernal Golem [80%]");
        assertEquals(120, golem.getHealth());
        run("hit Alex " + golem.getEntityId() + " 500", "tick 2");
        assertTrue(all(EntityType.ITEM_DISPLAY).isEmpty() && all(EntityType.INTERACTION).isEmpty());
        run("stop");
        // The RESOURCE_PACK renderer setting makes the next boot print the fallback line and build
        // the golem from nine block displays instead.
        data("visuals/infernal_golem.yml", "id: infernal_golem\nrenderer: RESOURCE_PACK\n");
        boot();
        List<String> out = run("join Alex op", "as Alex airdrop event start infernal_showcase");
        assertPrinted(out, "activating DISPLAY_INFERNAL_GOLEM fallback");
        assertEquals(9, all(EntityType.BLOCK_DISPLAY).size());
    }
}
