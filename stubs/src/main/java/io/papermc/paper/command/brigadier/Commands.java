// Stand-in for the Paper API's io.papermc.paper.command.brigadier.Commands: the command registrar
// of the stand-in server, labels and aliases alike.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Commands {

    public final Map<String, BasicCommand> known = new ConcurrentHashMap<>();

    public void register(String label, String description, Collection<String> aliases, BasicCommand command) {
        known.put(label, command);
        aliases.forEach(alias -> known.put(alias, command));
    }
}
