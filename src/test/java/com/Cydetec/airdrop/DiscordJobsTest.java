/*
 * Checks the discord command and its dc alias, its help and reload permissions, and the timed
 * invite announcements, editing the installed config.yml text between commands. The config helper
 * does a plain text replacement, so each call relies on the exact YAML fragment being present; an
 * absent fragment leaves the file unchanged.
 */
package com.Cydetec.airdrop;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiscordJobsTest extends StandInTest {
    /**
     * The click and hover markup the output shows for the default invite.
     */
    static final String LINK = "<click open_url: https://invite.example/community> <hover: Click to join Skyforge Guild Discord!>";

    private void config(String from, String to) throws Exception {
        Path file = dir.resolve("plugins/Airdrops/config.yml");
        String text = Files.readString(file);
        Files.writeString(file, text.replace(from, to));
    }

    /**
     * Reload is op-only and hidden from help for others. An emptied message list falls back to a
     * built-in header and a line with the new invite. An empty invite is reported, and a
     * non-boolean enabled value is rejected; airdrop reload also reloads the discord section.
     */
    @Test
    void inviteLinesAndReload() throws Exception {
        boot();
        run("join Alex op", "join Bob");
        assertPrinted(run("as Bob discord"), "[Bob] chat: Click to join our Discord " + LINK);
        assertPrinted(run("as Bob dc"), "[Bob] chat: Click to join our Discord " + LINK);
        assertPrinted(run("discord"), "This command can only be used by players.");
        List<String> help = run("as Bob discord help");
        assertPrinted(help, "===== SKYDROP HUB =====");
        assertFalse(help.stream().anyMatch(l -> l.contains("/discord reload")));
        assertPrinted(run("as Alex discord help"), "[Alex] chat: /discord reload");
        assertPrinted(run("as Bob discord reload"), "You do not have permission to do this.");

        config("invite: https://invite.example/community", "invite: https://chat.example/new");
        config("message:\n    - '&dClick to join our Discord'", "message: []");
        assertPrinted(run("as Alex discord reload"), "[Alex] chat: Discord configuration reloaded.");
        List<String> out = run("as Bob discord");
        assertPrinted(out, "SKYFORGE GUILD");
        assertPrinted(out, "Click here to join our Discord! <click open_url: https://chat.example/new>");

        config("invite: https://chat.example/new", "invite: ''");
        run("airdrop reload");
        assertPrinted(run("as Bob discord"), "The Discord invite has not been configured.");
        // Matches enabled directly above invite, indented two spaces, so the discord section's
        // flag changes and not some other enabled key.
        config("enabled: true\n  invite", "enabled: false\n  invite");
        assertPrinted(run("as Alex discord reload"), "Discord configuration reloaded.");
        assertPrinted(run("as Bob dc"), "The Discord feature is currently disabled.");
        config("enabled: false\n  invite", "enabled: maybe\n  invite");
        assertPrinted(run("as Alex discord reload"), "Content reload rejected; running definitions retained: discord.enabled must be true or false");
    }

    /**
     * The default interval is 60 minutes, 72000 ticks at 20 per second, so 71999 ticks pass
     * silently and one more sends the message to each online player.
     */
    @Test
    void announcementsFollowTheirInterval() throws Exception {
        boot();
        run("join Alex", "join Bob");
        List<String> out = run("tick 71999");
        assertFalse(out.stream().anyMatch(l -> l.contains("Join our Discord")));
        out = run("tick 1");
        assertPrinted(out, "[Alex] chat: Join our Discord - click here " + LINK);
        assertPrinted(out, "[Bob] chat: Join our Discord - click here");

        config("interval-minutes: 60", "interval-minutes: 0");
        // 0 is outside 1..525600; the upper bound is the number of minutes in a 365-day year.
        assertPrinted(run("airdrop reload"), "discord.announcements.interval-minutes must be 1..525600");
        config("interval-minutes: 0", "interval-minutes: 1");
        assertPrinted(run("airdrop reload"), "Automatic Discord announcements enabled. Interval: 1 minutes.");
        // At one minute, 1200 ticks bring the next announcement.
        assertPrinted(run("tick 1200"), "[Bob] chat: Join our Discord - click here");
        config("announcements:\n    enabled: true", "announcements:\n    enabled: false");
        assertPrinted(run("airdrop reload"), "Automatic Discord announcements are disabled.");
        assertFalse(run("tick 2400").stream().anyMatch(l -> l.contains("Join our Discord")));
    }
}
