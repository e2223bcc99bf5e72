// Stand-in of the Bukkit API for the stand-in server: a command executor that also completes.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {}
