// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import standin.Text;
import standin.inventory.StandInInventory;
import standin.world.StandInWorld;

/** The spawnable entity kinds. */
public final class Entities {
    private Entities() {
    }

    /**
     * Only seven entity classes can be spawned here, and any other class throws
     * IllegalArgumentException, unlike Paper, which can spawn most entity types.
     */
    public static StandInEntity create(Class<?> type, StandInWorld world, Location at) {
        if (type == Villager.class) return new VillagerImpl(world, at);
        if (type == Chicken.class) return new ChickenImpl(world, at);
        if (type == ArmorStand.class) return new ArmorStandImpl(world, at);
        if (type == TextDisplay.class) return new TextDisplayImpl(world, at);
        if (type == ItemDisplay.class) return new ItemDisplayImpl(world, at);
        if (type == Interaction.class) return new InteractionImpl(world, at);
        if (type == Item.class) return new ItemImpl(world, at);
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }

    public abstract static class Living extends StandInEntity implements LivingEntity {
        private double health;

        Living(StandInWorld world, Location at, EntityType type, UUID uuid, double health) {
            super(world, at, type, uuid);
            this.health = health;
        }

        @Override
        public double getHealth() { return health; }

        /**
         * Unlike Paper, this stub does not reject health above the entity's maximum. At zero it
         * simply removes a non-player entity, with no death handling as on the real server.
         */
        @Override
        public void setHealth(double health) {
            if (health < 0) throw new IllegalArgumentException("Health value (" + health + ") must be at least 0");
            this.health = health;
            if (health == 0 && !(this instanceof org.bukkit.entity.Player)) remove();
        }
    }

    public abstract static class MobImpl extends Living implements Mob {
        private boolean aware = true;

        MobImpl(StandInWorld world, Location at, EntityType type, double health) { super(world, at, type, UUID.randomUUID(), health); }

        /**
         * Only the flag is stored and nothing reads it here, unlike Paper, where an unaware mob
         * stops running its AI.
         */
        @Override
        public void setAware(boolean aware) { this.aware = aware; }

        @Override
        public boolean isAware() { return aware; }
    }

    public static class AgeableImpl extends MobImpl implements Ageable {
        private boolean adult = true;
        private final double height;

        AgeableImpl(StandInWorld world, Location at, EntityType type, double health, double height) {
            super(world, at, type, health);
            this.height = height;
        }

        @Override
        public void setAdult() { adult = true; }

        @Override
        public void setBaby() { adult = false; }

        @Override
        public boolean isAdult() { return adult; }

        @Override
        public double getHeight() { return adult ? height : height / 2; }
    }

    /** Lays an egg every 6000-12000 ticks (an EntityDropItemEvent; the egg goes when it is cancelled). */
    public static final class ChickenImpl extends AgeableImpl implements Chicken {
        private int eggTime;

        ChickenImpl(StandInWorld world, Location at) {
            super(world, at, EntityType.CHICKEN, 4, 0.7);
            eggTime = 6000 + world.random().nextInt(6000);
        }

        /**
         * Unlike Paper, the egg item is spawned before EntityDropItemEvent is called and is
         * removed if the event is cancelled. Paper calls the event before the item is added to the
         * world.
         */
        @Override
        public void tick(long tick) {
            if (!isAdult() || --eggTime > 0) return;
            eggTime = 6000 + world.random().nextInt(6000);
            Item egg = world.dropItem(getLocation(), new ItemStack(Material.EGG));
            EntityDropItemEvent event = new EntityDropItemEvent(this, egg);
            world.server().getPluginManager().callEvent(event);
            if (event.isCancelled()) egg.remove();
        }
    }

    public static final class VillagerImpl extends AgeableImpl implements Villager {
        private Profession profession = Registry.VILLAGER_PROFESSION.get(NamespacedKey.minecraft("none"));

        VillagerImpl(StandInWorld world, Location at) { super(world, at, EntityType.VILLAGER, 20, 1.95); }

        @Override
        public Profession getProfession() { return profession; }

        @Override
        public void setProfession(Profession profession) { this.profession = profession; }
    }

    public static final class ArmorStandImpl extends Living implements ArmorStand {
        private boolean visible = true, marker;

        ArmorStandImpl(StandInWorld world, Location at) { super(world, at, EntityType.ARMOR_STAND, UUID.randomUUID(), 20); }

        @Override
        public void setVisible(boolean visible) { this.visible = visible; }

        @Override
        public boolean isVisible() { return visible; }

        @Override
        public void setMarker(boolean marker) { this.marker = marker; }

        @Override
        public boolean isMarker() { return marker; }

        @Override
        public double getHeight() { return marker ? 0 : 1.975; }
    }

    public abstract static class DisplayImpl extends StandInEntity implements Display {
        private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
        private int duration, delay;
        private Billboard billboard = Billboard.FIXED;

        DisplayImpl(StandInWorld world, Location at, EntityType type) { super(world, at, type, UUID.randomUUID()); }

        @Override
        public double getHeight() { return 0; }

        @Override
        public Transformation getTransformation() { return transformation; }

        @Override
        public void setTransformation(Transformation transformation) { this.transformation = transformation; }

        @Override
        public int getInterpolationDuration() { return duration; }

        @Override
        public void setInterpolationDuration(int duration) { this.duration = duration; }

        @Override
        public int getInterpolationDelay() { return delay; }

        @Override
        public void setInterpolationDelay(int ticks) { this.delay = ticks; }

        @Override
        public Billboard getBillboard() { return billboard; }

        @Override
        public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    }

    public static final class TextDisplayImpl extends DisplayImpl implements TextDisplay {
        private Component text = Component.empty();

        TextDisplayImpl(StandInWorld world, Location at) { super(world, at, EntityType.TEXT_DISPLAY); }

        @Override
        public Component text() { return text; }

        @Override
        public void text(Component text) { this.text = text == null ? Component.empty() : text; }

        @Override
        public String describe() { return "\"" + Text.plain(text).replace("\n", " / ") + "\""; }
    }

    public static final class ItemDisplayImpl extends DisplayImpl implements ItemDisplay {
        private ItemStack item;

        ItemDisplayImpl(StandInWorld world, Location at) { super(world, at, EntityType.ITEM_DISPLAY); }

        @Override
        public ItemStack getItemStack() { return item == null ? ItemStack.empty() : item.clone(); }

        @Override
        public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }

        @Override
        public String describe() { return ((item == null ? "" : StandInInventory.describe(item)) + " " + super.describe()).strip(); }
    }

    public static final class InteractionImpl extends StandInEntity implements Interaction {
        private float width = 1, height = 1;
        private boolean responsive;

        InteractionImpl(StandInWorld world, Location at) { super(world, at, EntityType.INTERACTION, UUID.randomUUID()); }

        @Override
        public double getHeight() { return height; }

        @Override
        public float getInteractionWidth() { return width; }

        @Override
        public void setInteractionWidth(float width) { this.width = width; }

        @Override
        public float getInteractionHeight() { return height; }

        @Override
        public void setInteractionHeight(float height) { this.height = height; }

        @Override
        public boolean isResponsive() { return responsive; }

        @Override
        public void setResponsive(boolean response) { this.responsive = response; }
    }

    /** Despawns after 6000 ticks unless its lifetime is unlimited. */
    public static final class ItemImpl extends StandInEntity implements Item {
        private ItemStack stack = new ItemStack(Material.STONE);
        private int pickupDelay = 10, age;
        private boolean mobPickup = true, unlimited;

        ItemImpl(StandInWorld world, Location at) { super(world, at, EntityType.ITEM, UUID.randomUUID()); }

        @Override
        public void tick(long tick) {
            if (pickupDelay > 0 && pickupDelay < Short.MAX_VALUE) pickupDelay--;
            if (!unlimited && ++age >= 6000) remove();
        }

        @Override
        public double getHeight() { return 0.25; }

        @Override
        public ItemStack getItemStack() { return stack.clone(); }

        @Override
        public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }

        @Override
        public int getPickupDelay() { return pickupDelay; }

        @Override
        public void setPickupDelay(int delay) { this.pickupDelay = Math.min(delay, Short.MAX_VALUE); }

        @Override
        public void setCanMobPickup(boolean canMobPickup) { this.mobPickup = canMobPickup; }

        @Override
        public boolean canMobPickup() { return mobPickup; }

        @Override
        public void setUnlimitedLifetime(boolean unlimited) { this.unlimited = unlimited; }

        @Override
        public boolean isUnlimitedLifetime() { return unlimited; }

        @Override
        public String describe() { return (StandInInventory.describe(stack) + " " + super.describe()).strip(); }
    }
}
