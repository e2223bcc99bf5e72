// Stand-in of Geyser's event bus for the stand-in server: subscriptions by owner.
package org.geysermc.event.bus;

import java.util.function.Consumer;
import org.geysermc.event.PostOrder;

public interface OwnedEventBus {
    /** The handler receives every posted event that is an instance of the event class. */
    <T> void subscribe(Object owner, Class<T> event, Consumer<T> handler, PostOrder order);
    void unregisterAll(Object owner);
}
