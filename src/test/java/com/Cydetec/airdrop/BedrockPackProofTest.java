/*
 * Checks the proof that a Bedrock connection holds the required delivery pack. Settings are read
 * from a visual.bedrock YAML map, and configure installs them. offered records a pack list for a
 * session object, joined consumes that offer to mark a player as accepted, and accepted checks
 * that mark against the same session. The clock is the mutable now field read through a supplier,
 * so tests age offers instantly.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class BedrockPackProofTest {
    static final UUID PACK = UUID.fromString("3f2a1c4e-0000-4000-8000-000000000001");
    /**
     * A lowercase hex digest, 64 characters long, used wherever a matching pack hash is needed.
     */
    static final String SHA = "ab".repeat(32);
    long now;
    /**
     * Every time check reads the now field, so adding to it ages recorded offers.
     */
    final BedrockPackProof proof = new BedrockPackProof(() -> now);

    static BedrockPackProof.Settings settings(String bedrock) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        // Wraps the given inline map as visual.bedrock next to a fixed item-model, so each call
        // varies only the Bedrock part.
        c.loadFromString("visual:\n  item-model: airdrops:supply_crate\n  bedrock: " + bedrock + "\n");
        return BedrockPackProof.Settings.read(c);
    }

    static BedrockPackProof.Settings required() throws Exception {
        // The digest is given in upper case. settingsRules expects it back in lower case, so case
        // is normalized on read.
        return settings("{mode: required-pack, pack-id: " + PACK + ", sha256: '" + SHA.toUpperCase() + "'}");
    }

    @Test
    void settingsRules() throws Exception {
        BedrockPackProof.Settings vanilla = settings("{}");
        assertFalse(vanilla.enabled());
        // With no identifier given, vanilla mode falls back to the item-model value.
        assertEquals("airdrops:supply_crate", vanilla.identifier());
        BedrockPackProof.Settings pack = required();
        assertTrue(pack.enabled());
        assertEquals(SHA, pack.sha256());
        // Each pair holds a bad visual.bedrock map and a fragment its rejection message must
        // contain. Required-pack mode fails if either the pack UUID or the digest is missing.
        for (String[] bad : new String[][] {
                {"{mode: geyser}", "mode must be vanilla or required-pack"},
                {"{sha256: abc}", "Invalid Bedrock delivery pack SHA-256"},
                {"{identifier: 'Bad Id'}", "Invalid Bedrock item identifier"},
                {"{mode: required-pack, sha256: '" + SHA + "'}", "needs model, Bedrock pack UUID"},
                {"{mode: required-pack, pack-id: " + PACK + "}", "needs model, Bedrock pack UUID"}}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> settings(bad[0]));
            assertTrue(e.getMessage().contains(bad[1]), e.getMessage());
        }
        // A malformed UUID is rejected too, but its message is not checked.
        assertThrows(IllegalArgumentException.class, () -> settings("{pack-id: not-a-uuid}"));
    }

    @Test
    void joinCountsOnlyAFreshMatchingOfferForTheSameConnection() throws Exception {
        proof.configure(required());
        UUID alex = UUID.randomUUID();
        Object session = new Object();
        List<BedrockPackProof.Pack> good = List.of(new BedrockPackProof.Pack(PACK, SHA));
        // The offer is made while packs were forced and lists exactly the configured pack, so the
        // join with both flags true is accepted.
        proof.offered(session, true, () -> good);
        assertTrue(proof.joined(session, alex, true, true));
        assertTrue(proof.accepted(alex, session));
        // Acceptance is tied to the session object the join came through. Another session, or
        // none, fails.
        assertFalse(proof.accepted(alex, new Object()));
        assertFalse(proof.accepted(alex, null));
        // The offer was used up; joining again without a new offer clears acceptance.
        assertFalse(proof.joined(session, alex, true, true));
        assertFalse(proof.accepted(alex, session));

        // A wrong digest, the right pack listed twice, and an unknown pack id must each cause a
        // refused join.
        Object[] cases = {
                List.of(new BedrockPackProof.Pack(PACK, "cd".repeat(32))),
                List.of(new BedrockPackProof.Pack(PACK, SHA), new BedrockPackProof.Pack(PACK, SHA)),
                List.of(new BedrockPackProof.Pack(UUID.randomUUID(), SHA))};
        for (Object packs : cases) {
            @SuppressWarnings("unchecked") List<BedrockPackProof.Pack> list = (List<BedrockPackProof.Pack>) packs;
            proof.offered(session, true, () -> list);
            assertFalse(proof.joined(session, alex, true, true));
        }
        // A pack supplier that throws still ends in a refused join, not an exception.
        proof.offered(session, true, () -> { throw new IllegalStateException("codec"); });
        assertFalse(proof.joined(session, alex, true, true));
        proof.offered(session, true, () -> good);
        assertFalse(proof.joined(session, alex, true, false), "pack not mapped");
        proof.offered(session, false, () -> good);
        assertFalse(proof.joined(session, alex, true, true), "offer while packs were not forced");
        proof.offered(session, true, () -> good);
        assertFalse(proof.joined(session, alex, false, true));
        proof.offered(session, true, () -> good);
        // Fifteen minutes plus one millisecond puts the offer just past the age limit.
        now += 15 * 60_000L + 1;
        assertFalse(proof.joined(session, alex, true, true), "offer older than 15 minutes");
        proof.offered(session, true, () -> good);
        assertFalse(proof.joined(session, null, true, true));
        // A session that never received an offer cannot join, even right after a valid offer on
        // another session.
        assertFalse(proof.joined(new Object(), alex, true, true), "no offer for this connection");
    }

    @Test
    void settingsChangeDisconnectAndClearDropAcceptance() throws Exception {
        proof.configure(required());
        UUID alex = UUID.randomUUID(), bob = UUID.randomUUID();
        Object a = new Object(), b = new Object();
        List<BedrockPackProof.Pack> good = List.of(new BedrockPackProof.Pack(PACK, SHA));
        proof.offered(a, true, () -> good);
        proof.offered(b, true, () -> good);
        assertTrue(proof.joined(a, alex, true, true));
        // Installing settings equal to the current ones returns an empty set and keeps existing
        // acceptance.
        assertEquals(Set.of(), proof.configure(required()), "same settings keep acceptance");
        assertTrue(proof.accepted(alex, a));
        // disconnected returns the player bound to that session once, then null, and drops that
        // player's acceptance.
        assertEquals(alex, proof.disconnected(a));
        assertFalse(proof.accepted(alex, a));
        assertEquals(null, proof.disconnected(a));
        assertTrue(proof.joined(b, bob, true, true));
        // Switching to vanilla returns the players who lost acceptance.
        assertEquals(Set.of(bob), proof.configure(settings("{}")));
        assertFalse(proof.accepted(bob, b));
        proof.offered(a, true, () -> good);
        assertFalse(proof.joined(a, alex, true, true), "vanilla mode records no offers");
        proof.configure(required());
        proof.offered(a, true, () -> good);
        // Changing only the identifier still counts as changed settings, so the offer made before
        // it is discarded.
        proof.configure(settings("{mode: required-pack, pack-id: " + PACK + ", sha256: '" + SHA + "', identifier: 'airdrops:crate'}"));
        assertFalse(proof.joined(a, alex, true, true), "changed settings drop pending offers");
        proof.offered(a, true, () -> good);
        assertTrue(proof.joined(a, alex, true, true));
        // clear drops every acceptance and returns the affected players.
        assertEquals(Set.of(alex), proof.clear());
        assertFalse(proof.accepted(alex, a));
    }
}
