// Stand-in for Bukkit's Event (stubs/).
package org.bukkit.event;

public abstract class Event {}
