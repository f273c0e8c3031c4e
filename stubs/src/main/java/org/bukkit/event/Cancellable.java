// Stand-in for the Paper API's org.bukkit.event.Cancellable: an event that handlers may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
