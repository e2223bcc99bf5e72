// Stand-in of the WorldEdit API for the stand-in server: pastes a clipboard so that its origin lands on the target and each block at target + round(transform(block - origin)).
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.transform.BlockTransformExtent;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.Transform;
import com.sk89q.worldedit.world.block.BlockState;

public class PasteBuilder {
    private final ClipboardHolder holder;
    private final EditSession session;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;

    PasteBuilder(ClipboardHolder holder, EditSession session) { this.holder = holder; this.session = session; }

    public PasteBuilder to(BlockVector3 to) { this.to = to; return this; }
    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) { this.ignoreAirBlocks = ignoreAirBlocks; return this; }
    /**
     * Ignored, so entities are never pasted; WorldEdit's PasteBuilder pastes the clipboard's
     * entities when this is true.
     */
    public PasteBuilder copyEntities(boolean copyEntities) { return this; }
    /**
     * Ignored as well: biomes are never pasted, whatever is passed.
     */
    public PasteBuilder copyBiomes(boolean copyBiomes) { return this; }

    public Operation build() {
        Clipboard clipboard = holder.clipboard;
        Transform transform = holder.transform;
        BlockVector3 origin = clipboard.getOrigin(), target = to;
        boolean skipAir = ignoreAirBlocks;
        return () -> {
            for (BlockVector3 position : clipboard.getRegion()) {
                BlockState state = clipboard.getBlock(position);
                if (skipAir && state.getBlockType().getMaterial().isAir()) continue;
                Vector3 moved = transform.apply(Vector3.at(position.x() - origin.x(), position.y() - origin.y(), position.z() - origin.z()));
                session.setBlock(BlockVector3.at(target.x() + (int) Math.round(moved.x()), target.y() + (int) Math.round(moved.y()),
                        target.z() + (int) Math.round(moved.z())), BlockTransformExtent.transform(state, transform));
            }
            return null;
        };
    }
}
