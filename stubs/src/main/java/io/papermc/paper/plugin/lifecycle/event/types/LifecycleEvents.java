// Stand-in for the Paper API's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    private LifecycleEvents() {
    }

    /** Fired by the server once plug-ins are enabled, to register commands. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();
}
