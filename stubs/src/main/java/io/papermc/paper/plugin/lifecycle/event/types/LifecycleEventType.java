// Stand-in for the Paper API's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType: names
// a lifecycle event and the type of event its handlers receive.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
