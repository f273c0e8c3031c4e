// Stand-in for the Paper API's org.bukkit.event.Event; holds the cancelled state that the
// Cancellable events expose.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
