// Stand-in for Bukkit's Sound (stubs/): the sounds that the config names.
package org.bukkit;

public enum Sound { UI_BUTTON_CLICK, ENTITY_EXPERIENCE_ORB_PICKUP, UI_TOAST_CHALLENGE_COMPLETE }
