/*
 * Command-line entry point for the layout migration, run against a stopped server. The first
 * argument picks plan, migrate or rollback, and the second must be an existing data folder
 * containing config.yml. plan only prints the moves, while migrate and rollback change files and
 * demand a trailing --server-stopped flag.
 */
package com.Cydetec.airdrop;

import java.nio.file.Files;
import java.nio.file.Path;

/** Offline-only tool for inspecting or reversibly applying compact content paths. */
public final class ContentLayoutTool {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length < 2) throw new IllegalArgumentException("Usage: plan <Airdrops-folder> | migrate <folder> --server-stopped | rollback <folder> <backup-folder> --server-stopped");
        Path folder = Path.of(arguments[1]).toAbsolutePath().normalize();
        // Requiring config.yml guards against pointing the tool at an unrelated folder.
        if (!Files.isDirectory(folder) || !Files.isRegularFile(folder.resolve("config.yml"))) {
            throw new IllegalArgumentException("Select the existing Airdrops data folder containing config.yml");
        }
        switch (arguments[0]) {
            case "plan" -> {
                // plan accepts exactly the action and the folder, and moves nothing.
                if (arguments.length != 2) throw new IllegalArgumentException("plan takes one folder");
                for (ContentLayout.Move move : ContentLayout.plan(folder)) {
                    System.out.println(move.original() + " -> " + move.target());
                }
            }
            case "migrate" -> {
                // The confirmation flag must be the third and last argument.
                if (arguments.length != 3 || !arguments[2].equals("--server-stopped")) {
                    throw new IllegalArgumentException("Stop the server, then pass --server-stopped");
                }
                Path backup = ContentLayout.migrate(folder);
                // A null result means the marker was already present.
                System.out.println(backup == null ? "Already compact" : "Migration backup: " + backup);
            }
            case "rollback" -> {
                // Rollback needs the backup folder printed by migrate, followed by the flag.
                if (arguments.length != 4 || !arguments[3].equals("--server-stopped")) {
                    throw new IllegalArgumentException("Stop the server, then pass backup folder and --server-stopped");
                }
                ContentLayout.rollback(folder, Path.of(arguments[2]));
                System.out.println("Restored original layout; existing config option must be disabled before next startup.");
            }
            default -> throw new IllegalArgumentException("Unknown action");
        }
    }
}
