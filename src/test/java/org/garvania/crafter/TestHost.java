package org.garvania.crafter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/**
 * Boots the host stand-in with its stand-in plug-ins, loads the plug-in from its plugin.yml in
 * target/classes and enables it. Files that a test writes in setup land in the data folder first.
 */
final class TestHost {
    interface Setup {
        void apply(File data) throws Exception;
    }

    final Server server;
    final World world;
    final Crafter plugin;
    final Player admin;
    final File data;

    TestHost(File dir) throws Exception {
        this(dir, data -> { });
    }

    TestHost(File dir, Setup setup) throws Exception {
        server = new Server(dir);
        for (String name : List.of("Vault", "PlaceholderAPI", "DecentHolograms", "WorldGuard")) server.enableStandIn(name);
        data = new File(dir, "plugins/Crafter");
        data.mkdirs();
        setup.apply(data);
        plugin = (Crafter) server.loadPlugin(new File("target/classes"));
        server.enablePlugin(plugin);
        world = server.getWorld("world");
        admin = server.addPlayer("Admin");
        admin.setOp(true);
    }

    static void write(File data, String file, String yaml) throws IOException {
        Files.writeString(new File(data, file).toPath(), yaml);
    }

    /** Runs "/bettercrafter <args>" as the sender. */
    void run(CommandSender sender, String args) {
        server.dispatchCommand(sender, "bettercrafter " + args);
    }

    /** The lang text, with each placeholder and value pair filled in. */
    String msg(String key, String... pairs) {
        String text = plugin.getMessage(key);
        for (int i = 0; i < pairs.length; i += 2) text = text.replace(pairs[i], pairs[i + 1]);
        return text;
    }

    static String last(Player player) {
        return last(player.getMessages());
    }

    static String last(ConsoleCommandSender console) {
        return last(console.getMessages());
    }

    private static String last(List<String> messages) {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The player places a level 1/1/1 machine item there. */
    Block machine(Player player, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        player.placeBlock(block, plugin.getACBItem(1, 1, 1));
        return block;
    }

    static Container state(Block block) {
        return (Container) block.getState();
    }

    void restart() {
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
    }
}
