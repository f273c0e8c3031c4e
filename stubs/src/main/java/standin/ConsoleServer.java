// Stand-in for the Paper server itself (not Paper, and no Minecraft): a tiny console server that
// loads each plug-in through its plugin.yml, enables it, fires the COMMANDS lifecycle event, then
// plays console lines (players joining, moving, typing commands) until stop. Tests run the same
// server in a temporary folder.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {

    /** The running server, read by Bukkit and the other stand-in classes. */
    public static volatile ConsoleServer current;

    public final Path folder;
    public final Map<String, World> worlds = new ConcurrentHashMap<>();
    public final List<Player> players = new CopyOnWriteArrayList<>();
    public final PluginManager pluginManager = new PluginManager();
    public final AsyncScheduler asyncScheduler = new AsyncScheduler();
    public final Commands commands = new Commands();
    public final List<JavaPlugin> plugins = new ArrayList<>();
    public final CommandSender console = new CommandSender("CONSOLE", true);

    public ConsoleServer(Path folder) {
        this.folder = folder;
        current = this;
        world("world");
    }

    /** Started in a folder whose plugins/ holds the plug-in jars; reads console lines from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        ConsoleServer server = new ConsoleServer(Path.of(""));
        // Jars load in whatever order listFiles gives, with none of the dependency ordering from
        // plugin.yml that Paper applies.
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = Objects.requireNonNullElse(in.readLine(), "stop");
            try {
                server.line(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        } while (!line.trim().equals("stop"));
    }

    /** The plugin.yml that a class loader holds. */
    public static Map<String, Object> describe(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            return new Yaml().load(Objects.requireNonNull(in, "plugin.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the plug-in named by the loader's plugin.yml, enables it and lets it register its commands. */
    public void load(ClassLoader loader) throws ReflectiveOperationException {
        String main = describe(loader).get("main").toString();
        JavaPlugin plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugins.add(plugin);
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<>(commands));
    }

    /** Plays one console line; prints and returns what the server itself says of it. */
    public String line(String line) throws InterruptedException {
        if (line.isBlank()) return "";
        String[] w = line.trim().split("\\s+");
        String out = switch (w[0]) {
            case "join" -> {
                // Every join makes a new Player at the world's spawn, whereas Paper puts a
                // returning player back where they last were.
                Player player = new Player(w[1], world(w.length > 2 ? w[2] : "world").getSpawnLocation());
                players.add(player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
                yield w[1] + " joined " + player.getWorld().getName();
            }
            case "quit" -> {
                Player player = player(w[1]);
                pluginManager.callEvent(new PlayerQuitEvent(player));
                players.remove(player);
                yield w[1] + " left";
            }
            case "op" -> {
                player(w[1]).op = true;
                yield w[1] + " is op";
            }
            case "move" -> move(player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "break", "place" -> {
                Block block = new Block(player(w[1]).getWorld());
                yield line.trim() + ": " + fire(w[0].equals("break") ? new BlockBreakEvent(block) : new BlockPlaceEvent(block));
            }
            case "damage" -> line.trim() + ": " + fire(new EntityDamageEvent(player(w[1])));
            case "where" -> where(player(w[1]));
            case "as" -> command(player(w[1]), line.substring(line.indexOf('/')), false);
            case "tab" -> command(console, line.substring(line.indexOf('/')), true);
            case "wait" -> {
                Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                yield "";
            }
            case "stop" -> {
                plugins.forEach(JavaPlugin::onDisable);
                yield "Stopped";
            }
            default -> w[0].startsWith("/") ? command(console, line, false) : "Unknown line: " + line;
        };
        if (!out.isEmpty()) System.out.println(out);
        return out;
    }

    private World world(String name) {
        // Any name creates its world on first use, so a join line never fails on an unknown world;
        // in Paper a world must be loaded first, and lookups of other names give null.
        return worlds.computeIfAbsent(name, World::new);
    }

    private Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    private String fire(Event event) {
        pluginManager.callEvent(event);
        // Only the cancelled flag is reported; no block is really broken or placed and no damage
        // is dealt, whatever the handlers decide.
        return event.isCancelled() ? "cancelled" : "not cancelled";
    }

    private String where(Player player) {
        Location l = player.getLocation();
        return player.getName() + " @ " + l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ();
    }

    private String move(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        // Velocity is the whole jump of this one line, and fall distance is only this move's drop
        // (a rise gives 0, as with y 64 to 70), not a running total as in Paper.
        player.setVelocity(new Vector(x - from.getX(), y - from.getY(), z - from.getZ()));
        player.setFallDistance((float) Math.max(0, from.getY() - y));
        PlayerMoveEvent event = new PlayerMoveEvent(player, to);
        pluginManager.callEvent(event);
        // The move happens unless it was cancelled or a handler already teleported the player.
        if (!event.isCancelled() && player.getLocation() == from) player.teleportAsync(to, null);
        return where(player);
    }

    private String command(CommandSender sender, String text, boolean tab) {
        String[] words = (tab ? text : text.trim()).substring(1).split(tab ? " " : "\\s+", -1);
        BasicCommand command = commands.known.get(words[0].toLowerCase());
        if (command == null) return "Unknown command: /" + words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        CommandSourceStack stack = new CommandSourceStack(sender);
        if (tab) return String.valueOf(command.suggest(stack, args));
        command.execute(stack, args);
        return "";
    }
}
