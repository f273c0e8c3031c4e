// Stand-in for the Paper API's io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager: keeps a
// plug-in's lifecycle handlers until the stand-in server fires their event.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class LifecycleEventManager {

    private final List<Map.Entry<LifecycleEventType<?>, Consumer<Object>>> handlers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void registerEventHandler(LifecycleEventType<E> type, Consumer<? super E> handler) {
        handlers.add(Map.entry(type, (Consumer<Object>) handler));
    }

    public <E> void fire(LifecycleEventType<E> type, E event) {
        handlers.stream().filter(h -> h.getKey() == type).forEach(h -> h.getValue().accept(event));
    }
}
