// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPlugin: reads its name from plugin.yml on
// its own class loader, keeps config.yml in plugins/<name>/ of the running stand-in server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import standin.ConsoleServer;

public abstract class JavaPlugin implements Plugin {

    private final String name = ConsoleServer.describe(getClass().getClassLoader()).get("name").toString();
    private final Path configFile = ConsoleServer.current.folder.resolve("plugins").resolve(name).resolve("config.yml");
    private final LifecycleEventManager lifecycleManager = new LifecycleEventManager();
    private ConfigurationSection config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder; a missing or empty file gives an empty config. */
    public void reloadConfig() {
        Map<String, Object> values = null;
        if (Files.exists(configFile)) {
            try (InputStream in = Files.newInputStream(configFile)) {
                values = new Yaml().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        config = new ConfigurationSection(values != null ? values : new LinkedHashMap<>());
    }

    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(configFile)) {
            new Yaml(options).dump(getConfig().values(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Copies the config.yml bundled in the jar to the data folder when none is there. */
    public void saveDefaultConfig() {
        if (Files.exists(configFile)) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(configFile.getParent());
            Files.copy(in, configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
