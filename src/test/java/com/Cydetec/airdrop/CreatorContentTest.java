/*
 * Checks creator-content routes, where one YAML file sends an item into chest loot, mob drops,
 * reward packs and the eclipse shop. RUBY gives amount 2, common chest weight 5, rare pack weight
 * 60, wild mob drops at chance 1 and an eclipse price of 7. ITEM is how the resulting stack prints
 * in inventories and entity listings. Bad routes must be rejected at reload while the loaded
 * routes stay.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class CreatorContentTest extends StandInTest {
    static final String RUBY = "creator-item: ruby\namount: 2\nchest: {common: 5}\npacks: {rare: 60}\nmob-contexts: [wild]\nmob-chance: 1\neclipse-price: 7\n";
    static final String ITEM = "PAPER x2 \"Creator item ruby\"";

    /**
     * Takes the entity id from the first line starting with "spawned "; orElseThrow fails the test
     * if nothing spawned.
     */
    static String mob(List<String> out) { return out.stream().filter(l -> l.startsWith("spawned ")).findFirst().orElseThrow().split(" ")[1]; }

    @Test
    void routeReachesChestLootAndWildDrops() throws Exception {
        boot();
        Path route = dir.resolve("plugins/Airdrops/content/creator-content/ruby.yml");
        Files.writeString(route, RUBY);
        assertPrinted(run("airdrop reload"), "Loaded 5 loot entries for rarity: common");
        run("join Alex op");
        assertPrinted(run("airdrop loot list common"), "studio_ruby");
        assertPrinted(run("airdrop loot give common studio_ruby Alex", "inv Alex"), ITEM);
        // A mob chance of 1 means a 100-damage kill by a survival-mode player always drops the
        // item.
        assertPrinted(run("hit Alex " + mob(run("spawn ZOMBIE 5 64 5")) + " 100", "entities"), "ITEM " + ITEM);
        run("gamemode Alex creative");
        assertFalse(run("hit Alex " + mob(run("spawn ZOMBIE 9 64 9")) + " 100", "entities").stream().anyMatch(l -> l.contains(ITEM + " at world 9.5")), "creative killers get no creator drop");

        String[][] bad = {
            {"creator-item: Ruby!\n", "Invalid Creator route: bad.yml"},
            {"creator-item: ruby\n", "Invalid Creator route: bad.yml"},
            {"creator-item: gem\namount: 65\n", "Invalid Creator route: bad.yml"},
            {"creator-item: gem\nmob-chance: 2\n", "Invalid Creator route: bad.yml"},
            {"creator-item: gem\nmob-contexts: [boss]\n", "Invalid mob context"},
            {"creator-item: gem\nchest: {mythic: 5}\n", "Invalid chest weight"},
            {"creator-item: gem\npacks: {rare: 0}\n", "Invalid packs weight"},
        };
        Path file = route.resolveSibling("zz-bad.yml");
        for (String[] c : bad) {
            // Each bad file sits next to the valid ruby route, and each must reject the reload
            // with the previous routes kept.
            Files.writeString(file, c[0].replace("bad.yml", "zz-bad.yml"));
            assertPrinted(run("airdrop reload"), "Creator content reload rejected; previous routes retained: " + c[1].replace("bad.yml", "zz-bad.yml"));
        }
        // A disabled route is skipped, so its invalid item id no longer blocks the reload.
        Files.writeString(file, "enabled: false\ncreator-item: Ruby!\n");
        assertPrinted(run("airdrop reload"), "Airdrop configuration reloaded!");
        Files.delete(route);
        run("airdrop reload");
        assertFalse(run("airdrop loot list common").stream().anyMatch(l -> l.contains("studio_ruby")));
    }

    @Test
    void routeReachesRewardPacksAndTheEclipseShop() throws Exception {
        Path route = Files.createDirectories(dir.resolve("plugins/Airdrops/creator-content")).resolve("ruby.yml");
        Files.writeString(route, RUBY);
        bootLegacy();
        run("join Alex op", "as Alex adrewards", "click Alex 12", "tick 1");
        // Pack weights 40, 30, 20 and 10 plus ruby's 60 total 160, so ruby gets 60/160 = 37.50%
        // and supplies 40/160 = 25.00%.
        assertPrinted(run("inv Alex"), "supplies: 25.00% | fragments: 18.75% | salvage: 12.50% | armour: 6.25% | ruby: 37.50%");
        List<String> out = run("as Alex adeclipse", "inv Alex");
        assertPrinted(out, ITEM + " lore=CreatorRuntime stand-in item | Cost: 7 Eclipse Shards");
        // A price of 0 takes ruby out of the shop. Moving its weight from rare to epic takes it
        // out of the pack opened by slot 12.
        Files.writeString(route, RUBY.replace("eclipse-price: 7", "eclipse-price: 0").replace("rare: 60", "epic: 60"));
        run("airdrop reload", "close Alex", "as Alex adeclipse");
        assertFalse(run("inv Alex").stream().anyMatch(l -> l.contains("Creator item ruby")));
        run("close Alex", "as Alex adrewards", "click Alex 12", "tick 1");
        assertFalse(run("inv Alex").stream().anyMatch(l -> l.contains("ruby:")));
    }
}
