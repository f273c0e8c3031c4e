// Stand-in for the Paper API's io.papermc.paper.command.brigadier.CommandSourceStack: who typed the command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public final class CommandSourceStack {

    private final CommandSender sender;

    public CommandSourceStack(CommandSender sender) {
        this.sender = sender;
    }

    public CommandSender getSender() {
        return sender;
    }
}
