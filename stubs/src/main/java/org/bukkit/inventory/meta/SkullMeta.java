// Stand-in for Bukkit's SkullMeta (stubs/): a head's owner and its owner profile with the skin.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private String owner;
    private PlayerProfile ownerProfile;

    public boolean setOwner(String owner) { this.owner = owner; return true; }
    public void setOwnerProfile(PlayerProfile profile) { ownerProfile = profile; }

    @Override
    public String toString() { return super.toString() + (owner == null ? "" : " head of " + owner) + (ownerProfile == null ? "" : " skin " + ownerProfile.getTextures().getSkin()); }
}
