// Stand-in for Bukkit's EntityType (stubs/): the entities that the config, the README and the tests name.
package org.bukkit.entity;

public enum EntityType { PLAYER, ZOMBIE, SKELETON, COW, SHEEP }
