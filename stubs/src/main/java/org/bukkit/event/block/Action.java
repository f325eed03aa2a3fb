// Host stand-in for the Minecraft server's Bukkit API: plain code written for this project, not the real server.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
