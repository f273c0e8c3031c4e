package fr.galvevan.regiondispatcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * Démarre le serveur de remplacement dans un dossier temporaire et y charge le plug-in par son
 * plugin.yml, comme le serveur le fait.
 */
abstract class ServerTest {

    @TempDir
    Path dir;
    ConsoleServer server;
    RegionDispatcherPlugin plugin;

    /** Démarre ; avec des paires (avant, après), le config.yml fourni est d'abord écrit ainsi modifié. */
    void start(String... replace) throws Exception {
        if (replace.length > 0) {
            String yml = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), UTF_8);
            for (int i = 0; i < replace.length; i += 2) yml = yml.replace(replace[i], replace[i + 1]);
            write(yml);
        }
        server = new ConsoleServer(dir);
        server.load(getClass().getClassLoader());
        plugin = (RegionDispatcherPlugin) server.plugins.get(0);
    }

    Path config() {
        return dir.resolve("plugins/RegionDispatcher/config.yml");
    }

    void write(String yml) throws Exception {
        Files.createDirectories(config().getParent());
        Files.writeString(config(), yml);
    }

    void edit(String from, String to) throws Exception {
        write(Files.readString(config()).replace(from, to));
    }

    /** Joue les lignes de console et rend ce que le serveur dit de la dernière. */
    String run(String... lines) throws Exception {
        String out = "";
        for (String line : lines) out = server.line(line);
        return out;
    }

    Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    double x(String name) {
        return player(name).getLocation().getX();
    }

    double y(String name) {
        return player(name).getLocation().getY();
    }

    List<String> console() {
        return server.console.messages;
    }

    Map<String, Integer> counts() {
        return plugin.getDispatchManager().snapshot();
    }
}
