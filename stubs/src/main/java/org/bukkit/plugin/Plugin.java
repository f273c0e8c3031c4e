// Stand-in for the Paper API's org.bukkit.plugin.Plugin: the owner handed to listeners and schedulers.
package org.bukkit.plugin;

public interface Plugin {
}
