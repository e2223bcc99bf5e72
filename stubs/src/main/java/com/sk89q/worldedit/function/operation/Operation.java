// Stand-in of the WorldEdit API for the stand-in server: a unit of work; resume() runs it and returns the next one or null.
package com.sk89q.worldedit.function.operation;

public interface Operation {
    Operation resume();
}
