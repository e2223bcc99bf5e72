// Stand-in server: prints what the server logs and what every player receives, colour codes stripped; keeps a transcript for tests.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every output path ends in print, which strips colour codes, adds the line to the shared
 * transcript and echoes it to standard output while echo is set; drain gives tests a copy and
 * empties the list. The helpers turn components, locations, items and inventories into text for
 * those lines.
 */
public final class Console {
    private static final List<String> transcript = new ArrayList<>();
    public static boolean echo = true;

    public static synchronized void print(String line) {
        String clean = ChatColor.stripColor(line);
        transcript.add(clean);
        if (echo) System.out.println(clean);
    }
    /** Everything printed since the last call. */
    public static synchronized List<String> drain() { List<String> copy = new ArrayList<>(transcript); transcript.clear(); return copy; }
    public static void receive(Player player, String kind, String text) {
        for (String line : (text == null ? "" : text).split("\n")) print("[" + player.getName() + "] " + kind + ": " + line);
    }
    public static String plain(Component component) {
        StringBuilder out = new StringBuilder();
        append(component, out);
        return out.toString();
    }
    private static void append(Component component, StringBuilder out) {
        if (component instanceof TextComponent text) out.append(text.content());
        for (Component child : component.children()) append(child, out);
        ClickEvent click = component.clickEvent();
        if (click != null) out.append(" <click ").append(click.action().toString().toLowerCase()).append(": ").append(click.value()).append(">");
        if (component.hoverEvent() != null && component.hoverEvent().value() instanceof Component hover) out.append(" <hover: ").append(plain(hover)).append(">");
    }
    public static String where(Location l) { return l == null ? "none" : l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ(); }
    public static String describe(ItemStack item) {
        if (item == null || item.getType().isAir()) return "empty";
        StringBuilder s = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) s.append(" \"").append(meta.getDisplayName()).append('"');
            if (meta.hasLore()) s.append(" lore=").append(String.join(" | ", meta.getLore()));
            if (meta.hasItemModel()) s.append(" model=").append(meta.getItemModel());
            if (meta.hasEnchants()) meta.getEnchants().forEach((e, l) -> s.append(" ").append(e.getKey().getKey()).append(' ').append(l));
        }
        return s.toString();
    }
    public static String describe(Inventory inventory) {
        StringBuilder s = new StringBuilder("\"" + inventory.getTitle() + "\" (" + inventory.getSize() + " slots)");
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) s.append("\n  slot ").append(i).append(": ").append(describe(inventory.getItem(i)));
        return s.toString();
    }

    public static Logger pluginLogger(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String message = "[" + record.getLevel().getName() + "] [" + name + "] " + record.getMessage();
                // A thrown exception's stack trace is appended and then split, so each trace line
                // becomes its own transcript entry.
                if (record.getThrown() != null) { StringWriter trace = new StringWriter(); record.getThrown().printStackTrace(new PrintWriter(trace)); message += "\n" + trace.toString().stripTrailing(); }
                for (String line : message.split("\n")) print(line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
