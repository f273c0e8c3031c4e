// Stand-in for the Paper API's org.bukkit.command.CommandSender: the console or a player; prints
// each message with the receiver's name and keeps its plain text in messages.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSender {

    private final String name;
    /** Every permission when true (the console, or a player made op). */
    public volatile boolean op;
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        messages.add(text);
        System.out.println("[-> " + name + "] " + text);
    }
}
