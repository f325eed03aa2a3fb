package org.garvania.crafter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Takes a player's next chat line as the answer to a prompt. The line is kept out of public chat
 * and handed to the callback, which runs on the chat thread (often not the main thread).
 */
public class ChatInputListener implements Listener {

    private final Crafter plugin;
    /**
     * Concurrent, because chat events arrive off the main thread. A new request replaces a pending
     * one.
     */
    private final Map<UUID, Consumer<String>> pending = new ConcurrentHashMap<>();

    public ChatInputListener(Crafter plugin) {
        this.plugin = plugin;
    }

    public void requestInput(Player player, String prompt, String currentValue, Consumer<String> callback) {
        pending.put(player.getUniqueId(), callback);
        player.sendMessage(plugin.getMessage("chat_input_prompt").replace("{prompt}", prompt));
        player.sendMessage(plugin.getMessage("chat_input_current")
                .replace("{current}", currentValue == null ? "none" : currentValue));
        player.sendMessage(plugin.getMessage("chat_input_cancel"));
    }

    /**
     * Runs first, so other listeners see the line already cancelled. "cancel" is passed on like
     * any other text; the callback handles it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // remove() takes the request in one step, so a line is answered at most once.
        Consumer<String> callback = pending.remove(event.getPlayer().getUniqueId());
        if (callback == null) return;
        event.setCancelled(true);
        callback.accept(event.getMessage());
    }
}
