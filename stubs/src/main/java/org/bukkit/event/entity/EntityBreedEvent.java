// Stand-in for Bukkit's EntityBreedEvent (stubs/): the newborn entity and who bred it.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class EntityBreedEvent extends Event {
    private final LivingEntity entity, breeder;

    public EntityBreedEvent(LivingEntity entity, LivingEntity breeder) { this.entity = entity; this.breeder = breeder; }
    public LivingEntity getEntity() { return entity; }
    public LivingEntity getBreeder() { return breeder; }
}
