// Stand-in for the Paper API's org.bukkit.event.EventPriority: handlers run in this order.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
