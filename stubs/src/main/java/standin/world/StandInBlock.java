// Stand-in for the Paper server: in-memory implementation, written for this project.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A handle on a position; the state lives in the world. */
public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public StandInWorld getWorld() { return world; }

    @Override
    public int getX() { return x; }

    @Override
    public int getY() { return y; }

    @Override
    public int getZ() { return z; }

    @Override
    public Location getLocation() { return new Location(world, x, y, z); }

    @Override
    public Material getType() { return world.dataAt(x, y, z).getMaterial(); }

    @Override
    public void setType(Material type) { setType(type, true); }

    /**
     * applyPhysics is ignored here, while Paper updates neighbouring blocks when it is true.
     */
    @Override
    public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, StandInBlockData.of(type, java.util.Map.of())); }

    @Override
    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    @Override
    public void setBlockData(BlockData data) { setBlockData(data, true); }

    /**
     * applyPhysics is ignored here too.
     */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, ((StandInBlockData) data).clone()); }

    @Override
    public BlockState getState() {
        StandInBlockData data = world.dataAt(x, y, z).clone();
        // Only signs get a typed state here, while Paper also returns typed states for other
        // blocks, such as Chest.
        return isSign(data.getMaterial()) ? new SignState(data, world.signLines(x, y, z)) : new State(data);
    }

    static boolean isSign(Material m) { return m.name().endsWith("_SIGN"); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return "Block{" + x + "," + y + "," + z + " " + getType() + "}"; }

    private class State implements BlockState {
        final StandInBlockData data;

        State(StandInBlockData data) { this.data = data; }

        @Override
        public Block getBlock() { return StandInBlock.this; }

        @Override
        public Material getType() { return data.getMaterial(); }

        @Override
        public BlockData getBlockData() { return data.clone(); }

        @Override
        public Location getLocation() { return StandInBlock.this.getLocation(); }

        @Override
        public boolean update() { return update(false); }

        @Override
        public boolean update(boolean force) { return update(force, true); }

        /**
         * When the type matches, only the sign lines are written back and applyPhysics is ignored,
         * while Paper's update always writes the state's block data to the world.
         */
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (StandInBlock.this.getType() != data.getMaterial()) {
                if (!force) return false;
                world.setData(x, y, z, data.clone());
            }
            write();
            return true;
        }

        void write() {
        }
    }

    private final class SignState extends State implements Sign {
        final List<List<Component>> sides;

        SignState(StandInBlockData data, List<List<Component>> sides) {
            super(data);
            this.sides = sides;
        }

        @Override
        public SignSide getSide(Side side) {
            List<Component> lines = sides.get(side.ordinal());
            return new SignSide() {
                @Override
                public List<Component> lines() { return new ArrayList<>(lines); }

                @Override
                public Component line(int index) { return lines.get(index); }

                @Override
                public void line(int index, Component line) { lines.set(index, line == null ? Component.empty() : line); }
            };
        }

        @Override
        void write() { world.setSignLines(x, y, z, sides); }
    }
}
