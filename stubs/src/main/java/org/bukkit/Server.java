// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The host: one world named "world", the players it adds, plug-ins loaded from their plugin.yml,
 * commands, events and a scheduler counted in ticks. Its main method is the start.
 */
public class Server {
    private final File root;
    private final World world = new World(this, "world");
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    /** Plug-in data folders go under root/plugins. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    public List<World> getWorlds() { return List.of(world); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public Player getPlayer(UUID id) {
        Player p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A name the server has never seen gives a player that has not played before. */
    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player p : players.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return new Player(this, name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), false);
    }

    /** Host: a player joins at 0.5, 64, 0.5 in the world. */
    public Player addPlayer(String name) {
        Player p = new Player(this, name, UUID.randomUUID(), true);
        p.teleport(new Location(world, 0.5, 64, 0.5));
        players.put(p.getUniqueId(), p);
        return p;
    }

    /** Host: registers a stand-in plug-in under its name and enables it. */
    public void enableStandIn(String name) {
        pluginManager.addPlugin(() -> name);
        pluginManager.setEnabled(name, true);
    }

    /** Host: loads a plug-in jar (or classes folder) from its plugin.yml. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> desc;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) desc.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), loader);
        if (desc.get("commands") instanceof Map<?, ?> cmds) {
            for (Object cmd : cmds.keySet()) commands.put(cmd.toString(), new PluginCommand());
        }
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        pluginManager.setEnabled(plugin.getName(), true);
        plugin.onEnable();
    }

    /** Host: disables the plug-in, then drops its listeners and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        plugin.onDisable();
        pluginManager.setEnabled(plugin.getName(), false);
        pluginManager.unregister(plugin);
        scheduler.cancelTasks(plugin);
    }

    /** Host: advances the scheduler by n ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        return cmd.getExecutor().onCommand(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Host: what the command's tab completer offers for a partly typed line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null || cmd.getTabCompleter() == null) return new ArrayList<>();
        return cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * The start: java -jar server-standin.jar plugin.jar. Boots the world with the stand-in
     * plug-ins, enables the plug-in, ticks 20 times a second and runs each line typed as a console
     * command until "stop" or the end of input.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String name : List.of("Vault", "PlaceholderAPI", "DecentHolograms", "WorldGuard")) server.enableStandIn(name);
        JavaPlugin plugin = server.loadPlugin(new File(args[0]));
        server.enablePlugin(plugin);
        System.out.println("Enabled " + plugin.getName() + "; type a command, or stop");
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(() -> {
            synchronized (server) {
                server.tick(1);
            }
        }, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            if (line.isBlank()) continue;
            synchronized (server) {
                try {
                    server.dispatchCommand(server.console, line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        ticker.shutdownNow();
        synchronized (server) {
            server.disablePlugin(plugin);
        }
        System.out.println("Stopped");
    }
}
