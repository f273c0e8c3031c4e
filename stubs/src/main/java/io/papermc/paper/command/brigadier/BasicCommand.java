// Stand-in for the Paper API's io.papermc.paper.command.brigadier.BasicCommand: a command taking its
// arguments as words.
package io.papermc.paper.command.brigadier;

import java.util.Collection;

public interface BasicCommand {
    void execute(CommandSourceStack stack, String[] args);

    Collection<String> suggest(CommandSourceStack stack, String[] args);
}
