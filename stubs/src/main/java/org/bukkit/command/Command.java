// Stand-in of the Bukkit API for the stand-in server: a named command.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String usage = "";
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) { this.name = name; }
    public String getName() { return name; }
    public String getUsage() { return usage; }
    /**
     * A null usage is stored as given, where Bukkit turns it into an empty string.
     */
    public Command setUsage(String usage) { this.usage = usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
}
