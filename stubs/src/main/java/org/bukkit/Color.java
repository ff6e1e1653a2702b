// Stand-in for Bukkit's Color (stubs/): the colours xQuest's firework uses.
package org.bukkit;

/**
 * This is an enum here; Bukkit's Color is a class of RGB values.
 */
public enum Color { RED, ORANGE }
