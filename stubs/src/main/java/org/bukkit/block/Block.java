// Stand-in for Bukkit's Block (stubs/).
package org.bukkit.block;

import org.bukkit.Material;

public interface Block { Material getType(); }
