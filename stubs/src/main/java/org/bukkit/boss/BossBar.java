// Stand-in of the Bukkit API for the stand-in server: a boss bar shown to players (the stand-in prints what each player sees).
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

public class BossBar {
    private String title;
    private BarColor color;
    private double progress = 1, shown = 1;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color) { this.title = title; this.color = color; }
    public void setTitle(String title) { if (!title.equals(this.title)) { this.title = title; show(); } }
    public void setColor(BarColor color) { this.color = color; }
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
        // Printed in steps of five percent, and when it reaches empty or full.
        if (Math.abs(progress - shown) >= 0.05 || progress != shown && (progress == 0 || progress == 1)) show();
    }
    public void setVisible(boolean visible) { this.visible = visible; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }
    public void addPlayer(Player player) { if (!players.contains(player)) { players.add(player); shown = progress; standin.Console.receive(player, "bossbar", describe()); } }
    public void removePlayer(Player player) { if (players.remove(player)) standin.Console.receive(player, "bossbar", "(removed) " + title); }
    public void removeAll() { for (Player player : getPlayers()) removePlayer(player); }
    private String describe() { return title + " [" + Math.round(progress * 100) + "%]"; }
    private void show() { shown = progress; if (visible) for (Player player : players) standin.Console.receive(player, "bossbar", describe()); }
}
