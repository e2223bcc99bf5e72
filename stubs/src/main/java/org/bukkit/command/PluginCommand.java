// Stand-in of the Bukkit API for the stand-in server: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /**
     * Unlike Bukkit, this throws IllegalStateException instead of CommandException, does no
     * permission test and lets executor exceptions pass unwrapped.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        if (executor == null) return false;
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return handled;
    }
    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = c == null ? null : c.onTabComplete(sender, this, label, args);
        // Gives an empty list where Bukkit falls back to matching online player names.
        return result == null ? new ArrayList<>() : result;
    }
}
