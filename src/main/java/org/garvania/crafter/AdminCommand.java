/*
 * Runs one command with subcommands and offers tab completion for it. With no arguments, players
 * see help and the console sees the clearacb usage. The console may only run clearacb; players may
 * open the recipe browser freely, but every other subcommand needs the bettercrafter.admin
 * permission. Targets for clearacb are given as a UUID or a player name and go through
 * resolveTargetId, which messages the sender and returns null when neither works. Every path
 * returns true, so Bukkit never prints the command's usage text.
 */
package org.garvania.crafter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin command — Public for recipes, Admin for management.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                             @NotNull String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player player) {
                sendHelp(player);
            } else {
                sender.sendMessage(Crafter.getInstance().getMessage("clearacb_usage"));
            }
            return true;
        }

        // Lower-casing makes subcommands case-insensitive, so "RELOAD" matches "reload".
        String sub = args[0].toLowerCase();

        // The pattern binds player only for player senders; the console branch below ends every
        // path with a return.
        if (!(sender instanceof Player player)) {
            if (!sub.equals("clearacb")) {
                sender.sendMessage(Crafter.getInstance().getMessage("only_players_command"));
                return true;
            }
            if (args.length < 2) {
                sender.sendMessage(Crafter.getInstance().getMessage("clearacb_usage"));
                return true;
            }
            UUID targetId = resolveTargetId(args[1], sender);
            if (targetId == null) return true;
            // The console always uses the UUID overload, and the message names the target by UUID.
            int removed = Crafter.getInstance().removeAllACBsFor(targetId);
            sender.sendMessage(Crafter.getInstance().getMessage("clearacb_removed")
                    .replace("{count}", String.valueOf(removed))
                    .replace("{target}", targetId.toString()));
            return true;
        }

        // Public command
        if (sub.equals("recipes")) {
            player.openInventory(GUIManager.createRecipeBrowser());
            return true;
        }

        // Admin subcommands
        if (!player.hasPermission("bettercrafter.admin")) {
            player.sendMessage(Crafter.getInstance().getMessage("admin_no_permission"));
            return true;
        }

        switch (sub) {
            case "acb" -> {
                // Admins always receive a level 1/1/1 machine, matching the {level} value of 1 in
                // the message.
                ItemStack acb = Crafter.getInstance().getACBItem(1, 1, 1);
                // What does not fit is dropped at the player's feet.
                player.getInventory().addItem(acb).values().forEach(it ->
                        player.getLocation().getWorld().dropItemNaturally(player.getLocation(), it));
                player.sendMessage(Crafter.getInstance().getMessage("admin_acb_received")
                        .replace("{level}", "1"));
            }
            case "createrecipe" -> {
                String recipeName = "New Recipe";
                if (args.length > 1) {
                    // The remaining arguments are joined with spaces: "createrecipe Iron Sword"
                    // gives the name "Iron Sword".
                    recipeName = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                }
                GUIListener.openRecipeCreator(player, recipeName);
            }
            case "manage" -> {
                player.openInventory(GUIManager.createAdminManager());
            }
            case "reload" -> {
                Crafter.getInstance().reloadConfigs();
                player.sendMessage(Crafter.getInstance().getMessage("admin_reload"));
            }
            case "clearacb" -> {
                if (args.length < 2) {
                    player.sendMessage(Crafter.getInstance().getMessage("clearacb_usage"));
                    return true;
                }
                UUID targetId = resolveTargetId(args[1], player);
                if (targetId == null) return true;
                // An online target goes to the Player overload and is named in the message; an
                // offline one uses the UUID overload and is shown by UUID.
                Player online = player.getServer().getPlayer(targetId);
                int removed = online != null
                        ? Crafter.getInstance().removeAllACBsFor(online)
                        : Crafter.getInstance().removeAllACBsFor(targetId);
                String labelName = online != null ? online.getName() : targetId.toString();
                player.sendMessage(Crafter.getInstance().getMessage("clearacb_removed")
                        .replace("{count}", String.valueOf(removed))
                        .replace("{target}", labelName));
            }
            // Any unknown subcommand from an admin shows the help.
            default -> sendHelp(player);
        }
        return true;
    }

    /**
     * Blank lines frame the block; the admin lines appear only to holders of the permission.
     */
    private void sendHelp(Player player) {
        player.sendMessage("");
        player.sendMessage(Crafter.getInstance().getMessage("help_header"));
        player.sendMessage(Crafter.getInstance().getMessage("help_recipes"));
        if (player.hasPermission("bettercrafter.admin")) {
            player.sendMessage(Crafter.getInstance().getMessage("help_acb"));
            player.sendMessage(Crafter.getInstance().getMessage("help_createrecipe"));
            player.sendMessage(Crafter.getInstance().getMessage("help_manage"));
            player.sendMessage(Crafter.getInstance().getMessage("help_clearacb"));
            player.sendMessage(Crafter.getInstance().getMessage("help_reload"));
        }
        player.sendMessage("");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                      @NotNull String alias, String[] args) {
        // First argument: options are filtered by prefix, so "re" offers "recipes" to everyone and
        // also "reload" to admins.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of("recipes"));
            if (sender.hasPermission("bettercrafter.admin")) {
                options.addAll(Arrays.asList("acb", "createrecipe", "manage", "reload", "clearacb"));
            }
            return options.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Only online names are suggested, although offline names and UUIDs are also accepted by
        // the command.
        if (args.length == 2 && args[0].equalsIgnoreCase("clearacb") && sender.hasPermission("bettercrafter.admin")) {
            return sender.getServer().getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // An empty list stops Bukkit from falling back to its default player-name suggestions,
        // which a null return would trigger.
        return new ArrayList<>();
    }

    private UUID resolveTargetId(String value, CommandSender sender) {
        // A well-formed UUID is accepted as is, even for a player who has never joined.
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
        }

        OfflinePlayer offline = sender.getServer().getOfflinePlayer(value);
        // A name lookup is accepted only for a player who has joined before or is online now, so
        // unknown names are rejected.
        if (offline != null && (offline.hasPlayedBefore() || offline.isOnline())) {
            return offline.getUniqueId();
        }

        // On failure the sender is told here, and callers just return on null.
        sender.sendMessage(Crafter.getInstance().getMessage("player_not_found"));
        return null;
    }
}
