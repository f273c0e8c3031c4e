// Stand-in for the Paper API's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent:
// hands a registrar to lifecycle handlers.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public final class ReloadableRegistrarEvent<R> {

    private final R registrar;

    public ReloadableRegistrarEvent(R registrar) {
        this.registrar = registrar;
    }

    public R registrar() {
        return registrar;
    }
}
