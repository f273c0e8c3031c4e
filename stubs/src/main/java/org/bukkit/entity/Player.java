// Stand-in for the Paper API's org.bukkit.entity.Player: a connected player of the stand-in server;
// teleports move it at once, particles print one line each.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;
import standin.ConsoleServer;

public final class Player extends CommandSender implements Entity {

    private volatile Location location;
    public volatile Vector velocity = new Vector(0, 0, 0);
    public volatile float fallDistance;
    private final EntityScheduler scheduler = new EntityScheduler();

    public Player(String name, Location location) {
        super(name, false);
        this.location = location;
    }

    public UUID getUniqueId() {
        // Built from the name alone in this stub; Paper takes the UUID from the player's profile.
        return UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        // The stored object itself, not a fresh copy as in Paper, so a reference comparison shows
        // whether a teleport happened.
        return location;
    }

    public boolean isOnline() {
        return ConsoleServer.current.players.contains(this);
    }

    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** Moves the player there at once (to a copy, so each teleport is a new location); a location with no world fails. */
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to.getWorld() == null) return CompletableFuture.completedFuture(false);
        location = new Location(to.getWorld(), to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        return CompletableFuture.completedFuture(true);
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public void setFallDistance(float fallDistance) {
        this.fallDistance = fallDistance;
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Only prints a line; the offsets and extra are ignored.
        System.out.printf("[particle -> %s] %s %.1f %.1f %.1f x%d%n", getName(), particle, x, y, z, count);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location.getX(), location.getY(), location.getZ(), count, offsetX, offsetY, offsetZ, extra);
    }
}
