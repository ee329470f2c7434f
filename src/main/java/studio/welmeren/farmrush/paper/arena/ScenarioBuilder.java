/*
 * Builds a farm arena into a world by writing blocks directly, then returns the spawn, pen,
 * feeder, storage and machine points that match what was built. The static build method makes a
 * one-off builder, and run lays the grass footprint, the fence ring and the central market, then
 * places each plot listed for the mode. Every plot is drawn in one shared layout through a Frame,
 * which rotates it by whole quarter turns and shifts it into position, while rotate turns stair
 * and log states to match. All writes go through set, which moves design height 64 to the chosen
 * ground level and caches parsed block data per shape string.
 */
package studio.welmeren.farmrush.paper.arena;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

import studio.welmeren.farmrush.core.match.MatchMode;
import studio.welmeren.farmrush.core.settings.ArenaSettings;
import studio.welmeren.farmrush.core.settings.Box;
import studio.welmeren.farmrush.core.settings.PlotSettings;
import studio.welmeren.farmrush.core.settings.Point;

/**
 * Programmatically builds a FarmRush arena, a central market surrounded by per-team farm plots,
 * directly as blocks.
 *
 * <p>Each plot is written once in a <i>design frame</i> and placed through a {@link Frame} that rotates
 * it by quarter turns and shifts it into world space.</p>
 */
public final class ScenarioBuilder {

    /** Distance between the centre and a player plot along its axis, in blocks. */
    private static final int SHIFT = 14;

    /** Design-frame ground level; local y is offset from it. */
    private static final int TEMPLATE_GROUND = 64;

    /** Design-frame footprint per match mode: half-widths of the area, fence half-extents, the market's
     *  accent colour, and where each player plot sits. */
    private record Spec(int halfX, int halfZ, int fenceX, int fenceZ, String accent, List<PlotPos> plots) {}

    /**
     * rotation is in quarter turns and is applied before the (dx, dz) offset. color prefixes the
     * plot's terracotta walls and banners.
     */
    private record PlotPos(int rotation, int dx, int dz, String color) {}

    /**
     * Each plot's layout lies on the negative design x side. Rotation 0 with dx=+14 keeps it west
     * of the centre, and rotation 2 with dx=-14 mirrors it to the east. A mode missing from this
     * map makes area and run throw a NullPointerException when they read the Spec.
     */
    private static final Map<MatchMode, Spec> SPECS = Map.of(
            MatchMode.SOLO, new Spec(50, 21, 44, 18, "lime", List.of(
                    new PlotPos(0, SHIFT, 0, "lime"), new PlotPos(2, -SHIFT, 0, "gray"))),
            MatchMode.ONE_VS_ONE, new Spec(50, 21, 44, 18, "red", List.of(
                    new PlotPos(0, SHIFT, 0, "red"), new PlotPos(2, -SHIFT, 0, "blue"))),
            MatchMode.ONE_VS_ONE_VS_ONE, new Spec(48, 47, 44, 44, "orange", List.of(
                    new PlotPos(0, SHIFT, 0, "red"), new PlotPos(2, -SHIFT, 0, "blue"), new PlotPos(1, 0, SHIFT, "yellow"))),
            MatchMode.TWO_VS_TWO, new Spec(48, 40, 44, 38, "purple", List.of(
                    new PlotPos(0, SHIFT, -20, "red"), new PlotPos(2, -SHIFT, -20, "blue"),
                    new PlotPos(0, SHIFT, 20, "red"), new PlotPos(2, -SHIFT, 20, "blue"))),
            MatchMode.ONE_VS_ONE_VS_ONE_VS_ONE, new Spec(48, 47, 44, 44, "cyan", List.of(
                    new PlotPos(0, SHIFT, 0, "red"), new PlotPos(2, -SHIFT, 0, "blue"),
                    new PlotPos(1, 0, SHIFT, "yellow"), new PlotPos(3, 0, -SHIFT, "lime"))));

    /**
     * Listed in clockwise order seen from above, so a quarter turn moves each facing to the next
     * entry.
     */
    private static final String[] FACINGS = {"east", "south", "west", "north"};

    /** Design-frame x/z of the two machines per plot. */
    private static final double[][] MACHINES = {{-38.5, 8.5}, {-38.5, -8.5}};

    /**
     * The footprint of an arena of {@code mode} centred at world ({@code ox,oz}) on the block
     * whose top is {@code groundY}.
     */
    public static Box area(MatchMode mode, int ox, int groundY, int oz) {
        // The x range ox-halfX to ox+halfX-1 and the z range oz-halfZ-1 to oz+halfZ match the
        // cells grassed in run. For SOLO that is ox-50..ox+49 by oz-22..oz+21.
        Spec s = SPECS.get(mode);
        return new Box(ox - s.halfX, groundY - 14, oz - s.halfZ - 1,
                ox + s.halfX - 1, groundY + 56, oz + s.halfZ);
    }

    /**
     * Builds the arena into {@code world} (blocks only) and returns its settings.
     */
    public static ArenaSettings build(World world, int ox, int groundY, int oz,
                                      MatchMode mode, String arenaId) {
        // A fresh instance per call means the shape cache and the parse-failure flag never carry
        // over between builds.
        return new ScenarioBuilder(world, ox, groundY, oz).run(mode, arenaId);
    }

    private final World world;
    private final int ox, oz, groundY;
    /**
     * Keyed by the full shape string after rotation, states included, so the same block in
     * different facings is parsed separately.
     */
    private final Map<String, BlockData> cache = new HashMap<>();
    /**
     * Cleared by the first shape that fails to parse, and never set back. After that, every later
     * write uses the bare material fallback.
     */
    private boolean blockDataSupported = true;

    private ScenarioBuilder(World world, int ox, int groundY, int oz) {
        this.world = world;
        this.ox = ox;
        this.oz = oz;
        this.groundY = groundY;
    }

    private ArenaSettings run(MatchMode mode, String arenaId) {
        Spec s = SPECS.get(mode);
        int hx = s.halfX, hz = s.halfZ;

        // Lay grass over the whole footprint and clear the air above it.
        for (int dx = -hx; dx < hx; dx++)
            for (int dz = -hz - 1; dz <= hz; dz++) {
                set(ox + dx, 64, oz + dz, "grass_block");
                // Design y 64 to 76 is groundY to groundY+12, which covers everything the plots
                // place, up to the leaf tops at 70 and the roof at 73.
                for (int dy = 65; dy <= 76; dy++) set(ox + dx, dy, oz + dz, "air");
            }

        // Fence ring around the arena, with lanterns every 8 blocks along the z sides.
        for (int fz : new int[]{oz - s.fenceZ, oz + s.fenceZ}) fill(ox - s.fenceX, 65, fz, ox + s.fenceX, 65, fz, "oak_fence");
        // The two z-side rows and the two x-side rows share their corner posts.
        for (int fx : new int[]{ox - s.fenceX, ox + s.fenceX}) fill(fx, 65, oz - s.fenceZ, fx, 65, oz + s.fenceZ, "oak_fence");
        // With fenceX 44, lanterns sit at dx = -44, -36, ..., 44. They go only on the two z sides,
        // at y 66 on top of the fence.
        for (int dx = -s.fenceX; dx <= s.fenceX; dx += 8)
            for (int dz : new int[]{-s.fenceZ, s.fenceZ}) set(ox + dx, 66, oz + dz, "lantern");

        // The market is placed before the plots, so plot blocks win wherever the two overlap.
        market(s.accent);

        List<PlotSettings> plots = new ArrayList<>();
        for (PlotPos pos : s.plots) {
            Frame f = new Frame(ox, oz, pos.rotation, pos.dx, pos.dz);
            plot(f, pos.color);
            // Plots offset along z get a path back to the centre's row.
            if (pos.dz != 0) {
                // This is a two-wide strip at ox-7..ox-6 for west plots and ox+6..ox+7 for east
                // ones. It runs from the centre row z=oz to the plot's row. In TWO_VS_TWO that is
                // a 21-block run for each of the four plots.
                int px = pos.rotation == 0 ? -7 : 6;
                fill(ox + px, 64, Math.min(oz, oz + pos.dz), ox + px + 1, 64,
                        Math.max(oz, oz + pos.dz), "dirt_path");
            }
            // Settings are taken from the same Frame used for the blocks, so the points land on
            // the built barriers and pen.
            plots.add(plotSettings(f));
        }

        Box area = area(mode, ox, groundY, oz);
        // The half-block offsets put the centre point in the middle of the centre block, standing
        // on top of the ground.
        Point center = new Point(ox + 0.5, groundY + 1, oz + 0.5, 0, 0);
        return new ArenaSettings(arenaId, true, world.getName(), area, plots, center, mode);
    }

    /** The points of one plot, mapped from its design-frame coordinates. */
    private PlotSettings plotSettings(Frame f) {
        // (-40.5, 0.5) is the middle of design block (-41, 0) on the spawn path. Points use the
        // exact rotation, so block centres stay block centres after turning.
        double[] s = f.point(-40.5, 0.5);
        // Rotation can swap which corner is smaller, hence the min/max. The pen spans the two
        // layers above its coarse dirt floor.
        int[] a = f.block(-38, -3), b = f.block(-34, 3);
        Box pen = new Box(Math.min(a[0], b[0]), groundY + 1, Math.min(a[1], b[1]),
                Math.max(a[0], b[0]), groundY + 2, Math.max(a[1], b[1]));
        // Feeder (-38.5, 5.5) and storage (-38.5, -5.5) are the centres of the barrier blocks at
        // design (-39, 5) and (-39, -6).
        double[] feeder = f.point(-38.5, 5.5);
        double[] storage = f.point(-38.5, -5.5);
        List<Point> machines = new ArrayList<>();
        // MACHINES are the centres of the pad barriers at design (-39, 8) and (-39, -9).
        for (double[] m : MACHINES) {
            double[] mp = f.point(m[0], m[1]);
            machines.add(new Point(mp[0], groundY + 1, mp[1], 0, 0));
        }
        int t = f.turns;
        // Bukkit yaw is -90 for east, 0 south, 90 west and 180 north. An unturned plot spawns west
        // of the centre facing east towards it, and each turn adds 90°.
        float spawnYaw = t == 0 ? -90 : t == 1 ? 0 : t == 2 ? 90 : 180;
        return new PlotSettings(new Point(s[0], groundY + 1, s[1], spawnYaw, 0), pen,
                new Point(feeder[0], groundY + 1, feeder[1], 0, 0),
                new Point(storage[0], groundY + 1, storage[1], 0, 0), machines);
    }

    /** The centre: a stone-brick plaza under a striped wool awning with a hanging lantern, barrels and hay. */
    private void market(String accent) {
        // The 9x9 stone bricks overwrite the 11x11 cobblestone, leaving a one-block cobble border.
        fill(ox - 5, 64, oz - 5, ox + 5, 64, oz + 5, "cobblestone");
        fill(ox - 4, 64, oz - 4, ox + 4, 64, oz + 4, "stone_bricks");
        for (int dx : new int[]{-2, 2}) for (int dz : new int[]{-2, 2}) {
            // Posts at the four (±2, ±2) corners, three blocks tall, hold the awning at y 68.
            fill(ox + dx, 65, oz + dz, ox + dx, 67, oz + dz, "oak_fence");
        }
        for (int dx = -3, i = 0; dx <= 3; dx++, i++) {
            // Stripes run along z. Even i (dx = -3, -1, 1, 3) get the accent wool and odd i get
            // white.
            fill(ox + dx, 68, oz - 3, ox + dx, 68, oz + 3, (i % 2 == 0) ? accent + "_wool" : "white_wool");
        }
        set(ox, 67, oz, "lantern[hanging=true]");
        set(ox - 2, 65, oz - 3, "barrel");
        set(ox - 1, 65, oz - 3, "hay_block");
        set(ox + 2, 65, oz - 3, "composter");
        set(ox - 3, 65, oz + 3, "hay_block");
        set(ox + 3, 65, oz + 3, "barrel");
        set(ox, 65, oz, "barrier");
    }

    /**
     * One plot, placed through its frame so rotating the design by 90° swings the plot around
     * the map centre. Stair/log {@code facing}/{@code axis} states are rotated to match.
     */
    private void plot(Frame f, String color) {
        // t is needed again for the banner rotation, which rotate does not handle.
        int t = f.turns;
        String tile = color + "_terracotta";

        // ---- ground: the path at the spawn and the pen floor -----------------------------------------
        fillFrame(f, -44, 64, -7, -40, 64, 7, "dirt_path");
        // The pen floor sits inside the fence ring drawn at x -39..-33 and z -4..4.
        fillFrame(f, -38, 64, -3, -34, 64, 3, "coarse_dirt");

        // Fenced pen with openings on both ends and lanterns on its corners.
        fillFrame(f, -39, 65, -4, -33, 65, -4, "oak_fence");
        fillFrame(f, -39, 65, 4, -33, 65, 4, "oak_fence");
        fillFrame(f, -39, 65, -4, -39, 65, 4, "oak_fence");
        fillFrame(f, -33, 65, -4, -33, 65, 4, "oak_fence");
        // The openings are cut after the full ring is drawn. Reversing the order would refill
        // them.
        fillFrame(f, -39, 65, -1, -39, 65, 1, "air");
        fillFrame(f, -33, 65, -1, -33, 65, 1, "air");
        // The corner lanterns stand on the fence posts at y 66.
        for (int ex : new int[]{-39, -33})
            for (int ez : new int[]{-4, 4}) setFrame(f, ex, 66, ez, "lantern");
        // This path joins the pen's east opening and continues towards the centre.
        fillFrame(f, -32, 64, -1, -20, 64, 1, "dirt_path");
        // The feeder and storage barriers sit where plotSettings puts the feeder and storage
        // points.
        setFrame(f, -39, 65, 5, "barrier");    // feeder
        setFrame(f, -39, 65, -6, "barrier");   // storage
        setFrame(f, -40, 65, 6, "hay_block");
        setFrame(f, -38, 65, -7, "barrel");

        // Machine pads.
        for (int pz : new int[]{8, -9}) {
            // Each pad is a 4x3 slab centred on z=pz. Its barrier at (-39, pz) is where the
            // matching machine point lands.
            fillFrame(f, -40, 64, pz - 1, -37, 64, pz + 1, "stone_bricks");
            setFrame(f, -39, 65, pz, "barrier");
        }

        // Lantern posts and the team's banners beside the path.
        fillFrame(f, -41, 65, 7, -41, 66, 7, "oak_fence");
        fillFrame(f, -41, 65, -9, -41, 66, -9, "oak_fence");
        setFrame(f, -41, 67, 7, "lantern");
        setFrame(f, -41, 67, -9, "lantern");
        for (int bz : new int[]{-7, 7}) {
            // Banners are set directly with their own 16-step rotation. 12 faces east, and each
            // quarter turn adds 4, so t=1 gives 0 (south) and t=3 gives 8 (north).
            int[] wp = f.block(-44, bz);
            set(wp[0], 65, wp[1], color + "_banner[rotation=" + ((12 + 4 * t) % 16) + "]");
        }

        // Barn: walls in the team colour, log corners and a stair roof.
        fillFrame(f, -53, 64, -5, -46, 64, 5, "spruce_planks");
        // The walls are filled solid first and then hollowed, which leaves a one-block shell.
        fillFrame(f, -53, 65, -5, -46, 68, 5, tile);
        fillFrame(f, -52, 65, -4, -47, 68, 4, "air");   // interior
        // The corner logs rise to y 69, one above the walls, meeting the bottom roof layer.
        for (int px : new int[]{-53, -46})
            for (int pz : new int[]{-5, 5}) fillFrame(f, px, 65, pz, px, 69, pz, "stripped_spruce_log");
        // The doorway is cut into the east wall (x -46) at z -1..1, three blocks high, and the
        // lintel caps it at y 68.
        fillFrame(f, -46, 65, -1, -46, 67, 1, "air");   // entrance
        fillFrame(f, -46, 68, -1, -46, 68, 1, "stripped_spruce_log[axis=z]"); // lintel
        for (int gz : new int[]{-3, 3}) setFrame(f, -46, 67, gz, "glass");
        for (int gx : new int[]{-51, -48})
            for (int gz : new int[]{-5, 5}) setFrame(f, gx, 67, gz, "glass");
        // Each layer steps one block up and one inward from both z sides. Layer 4 at y 73 reaches
        // z ±2, and the ridge fills the gap between.
        for (int i = 0; i < 5; i++) {                    // roof
            int y = 69 + i;
            fillFrame(f, -54, y, -6 + i, -45, y, -6 + i, "dark_oak_stairs[facing=south]");
            fillFrame(f, -54, y, 6 - i, -45, y, 6 - i, "dark_oak_stairs[facing=north]");
            // The gable triangles shrink with the roof: z -5..5 at y 69 down to z -2..2 at y 72.
            // They stop at i=3 because the ridge covers y 73.
            if (i < 4) {
                fillFrame(f, -53, y, -5 + i, -53, y, 5 - i, tile); // gable ends
                fillFrame(f, -46, y, -5 + i, -46, y, 5 - i, tile);
            }
        }
        // The ridge runs one block past each gable, matching the stair overhang at x -54 and -45.
        fillFrame(f, -54, 73, -1, -45, 73, 1, "dark_oak_planks"); // ridge
        setFrame(f, -52, 65, -4, "hay_block");
        setFrame(f, -52, 65, -3, "hay_block");
        setFrame(f, -52, 65, 4, "barrel");
        setFrame(f, -52, 65, 3, "crafting_table");
        setFrame(f, -52, 66, -4, "hay_block");
        setFrame(f, -50, 68, 0, "lantern");

        // ---- crop rows on farmland ----------------------------------------------------------------
        fillFrame(f, -37, 64, -15, -29, 64, -12, "farmland[moisture=7]");
        // The water overwrites the middle farmland row, so crops grow only on rows -15, -13 and
        // -12, each within reach of the strip.
        fillFrame(f, -37, 64, -14, -29, 64, -14, "water");                // hydrating strip
        fillFrame(f, -37, 65, -15, -29, 65, -15, "wheat[age=7]");
        fillFrame(f, -37, 65, -13, -29, 65, -13, "carrots[age=7]");
        fillFrame(f, -37, 65, -12, -29, 65, -12, "potatoes[age=7]");

        // ---- pond ---------------------------------------------------------------------------------
        fillFrame(f, -30, 64, 11, -25, 64, 13, "water");
        setFrame(f, -27, 65, 12, "lily_pad");

        // ---- a small grove scattered across the surroundings ---------------------------------------
        int[][] grove = {{-55, -12}, {-55, 11}, {-22, -12}, {-17, 12}, {-45, 12}, {-44, -12}};
        for (int[] tc : grove) {
            // Leaves are placed before the trunk, so the log replaces the leaves in its own column
            // at y 68 and 69.
            fillFrame(f, tc[0] - 2, 68, tc[1] - 2, tc[0] + 2, 69, tc[1] + 2, "oak_leaves[persistent=true]");
            fillFrame(f, tc[0] - 1, 70, tc[1] - 1, tc[0] + 1, 70, tc[1] + 1, "oak_leaves[persistent=true]");
            fillFrame(f, tc[0], 65, tc[1], tc[0], 69, tc[1], "oak_log");
        }

        // ---- scattered flowers --------------------------------------------------------------------
        int[][] flowers = {{-43, 9}, {-35, 12}, {-28, -7}, {-24, 6}, {-20, -4}, {-15, 5}, {-12, -7},
                {-31, 6}, {-47, 9}, {-48, -9}, {-8, 12}, {-26, -2}, {-19, -9}, {-34, -7}};
        String[] species = {"poppy", "dandelion", "cornflower", "oxeye_daisy"};
        // Species cycle by index, so the 14 flowers repeat poppy, dandelion, cornflower and oxeye
        // daisy in order.
        for (int i = 0; i < flowers.length; i++)
            setFrame(f, flowers[i][0], 65, flowers[i][1], species[i % species.length]);

        // Three lantern posts along the plot.
        for (int px : new int[]{-34, -23, -12}) {
            // Each post is two fence blocks topped by a lantern at y 67, along the design row z=7.
            fillFrame(f, px, 65, 7, px, 66, 7, "oak_fence");
            setFrame(f, px, 67, 7, "lantern");
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** Maps design-frame coordinates to world space by whole quarter turns plus an offset. */
    private static final class Frame {
        /**
         * ox/oz is the arena centre and dx/dz the plot offset, added after rotation. turns is also
         * read by the caller for block states and yaw.
         */
        final int ox, oz, turns, dx, dz;

        Frame(int ox, int oz, int rotation, int dx, int dz) {
            this.ox = ox;
            this.oz = oz;
            // Keeps turns in 0..3 even for negative input, for example -1 becomes 3.
            this.turns = (rotation % 4 + 4) % 4;
            this.dx = dx;
            this.dz = dz;
        }

        /** The world block for a design-frame block coordinate. */
        int[] block(int bx, int bz) {
            int x = bx, z = bz;
            // Each turn maps a cell (x, z) to (-z-1, x), a clockwise quarter turn of the whole
            // cell. The -1 keeps the result on the rotated cell rather than its corner. For
            // example, (-44, 0) becomes (-1, -44).
            for (int i = 0; i < turns; i++) {
                int t = x;
                x = -z - 1;
                z = t;
            }
            return new int[]{ox + x + dx, oz + z + dz};
        }

        /** The world point for a design-frame position. */
        double[] point(double px, double pz) {
            double x = px, z = pz;
            // Exact positions turn as (x, z) to (-z, x), with no -1, so a block centre like
            // (-40.5, 0.5) still maps to a block centre.
            for (int i = 0; i < turns; i++) {
                double t = x;
                x = -z;
                z = t;
            }
            return new double[]{ox + x + dx, oz + z + dz};
        }
    }

    /** Rotates {@code facing=} / {@code axis=} states by quarter turns, clockwise, so blocks point sensibly. */
    static String rotate(String shape, int turns) {
        String s = shape;
        // In each pass the new value is written with an '@' marker so it is not matched again by a
        // later facing in the same pass. For example, facing=south with turns 1 becomes
        // facing=west, not north. The markers are then stripped.
        for (int i = 0, n = ((turns % 4) + 4) % 4; i < n; i++) {
            for (int f = 0; f < FACINGS.length; f++) {
                s = s.replace("facing=" + FACINGS[f], "facing=@" + FACINGS[(f + 1) % FACINGS.length]);
            }
            s = s.replace("@", "");
            // A quarter turn swaps the x and z axes and leaves y alone. The if/else keeps the swap
            // from undoing itself.
            if (s.contains("axis=z")) s = s.replace("axis=z", "axis=x");
            else if (s.contains("axis=x")) s = s.replace("axis=x", "axis=z");
        }
        return s;
    }

    private void fillFrame(Frame f, int ax, int ay, int az, int bx, int by, int bz, String shape) {
        // Both corners are mapped on their own. fill orders them, so a turn that flips the box's
        // corners still fills the same region.
        int[] a = f.block(ax, az), b = f.block(bx, bz);
        // The shape is rotated once here, and that rotated string becomes the cache key.
        fill(a[0], ay, a[1], b[0], by, b[1], rotate(shape, f.turns));
    }

    private void setFrame(Frame f, int bx, int by, int bz, String shape) {
        int[] a = f.block(bx, bz);
        set(a[0], by, a[1], rotate(shape, f.turns));
    }

    /**
     * All three ranges are inclusive and independent of corner order.
     */
    private void fill(int ax, int ay, int az, int bx, int by, int bz, String shape) {
        for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++)
            for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++)
                for (int y = Math.min(ay, by); y <= Math.max(ay, by); y++) set(x, y, z, shape);
    }

    private void set(int x, int y, int z, String shape) {
        // Design heights are relative to 64. With groundY 100, design 69 is written at y 105.
        int targetY = y - TEMPLATE_GROUND + groundY;
        Block block = world.getBlockAt(x, targetY, z);
        // A null from parse is not stored by computeIfAbsent. Once the flag is cleared, the cache
        // is skipped entirely.
        BlockData data = blockDataSupported ? cache.computeIfAbsent(shape, this::parse) : null;
        if (data != null) {
            // The false argument writes the block without a physics update, so nearby blocks are
            // not updated as each one is placed.
            block.setBlockData(data, false);
        } else {
            // Fall back to the bare material name, without block states.
            int bracket = shape.indexOf('[');
            // The state suffix is dropped, and an unknown material name becomes AIR.
            Material material = Material.matchMaterial(
                    bracket < 0 ? shape : shape.substring(0, bracket));
            block.setType(material != null ? material : Material.AIR, false);
        }
    }

    private BlockData parse(String shape) {
        try {
            // Shapes are written without a namespace, so the minecraft: prefix is added here
            // before parsing the full string with its states.
            return Bukkit.createBlockData("minecraft:" + shape);
        } catch (RuntimeException ignored) {
            // Any parse failure turns off block-data parsing for the rest of this build, not just
            // for this shape.
            blockDataSupported = false;
            return null;
        }
    }
}
