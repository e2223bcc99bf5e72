// Stand-in of the WorldEdit API for the stand-in server: a clipboard with the transform applied when pasting it.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.math.transform.Transform;

public class ClipboardHolder {
    final Clipboard clipboard;
    Transform transform = new AffineTransform();

    public ClipboardHolder(Clipboard clipboard) { this.clipboard = clipboard; }

    public void setTransform(Transform transform) { this.transform = transform; }
    public PasteBuilder createPaste(EditSession session) { return new PasteBuilder(this, session); }
}
