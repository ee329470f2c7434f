/*
 * An axis-aligned box of inclusive block coordinates: a box spans [min, max + 1) in world space,
 * so a block-centred point such as max + 0.5 is inside.
 */
package studio.welmeren.farmrush.core.settings;

/** Caja de bloques, con las dos esquinas incluidas. */
public record Box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    public boolean contains(Point p) {
        return inside(p.x(), minX, maxX) && inside(p.y(), minY, maxY) && inside(p.z(), minZ, maxZ);
    }

    public boolean contains(Box other) {
        return contains(other.min()) && contains(other.max());
    }

    public Point min() {
        return new Point(minX, minY, minZ, 0, 0);
    }

    public Point max() {
        return new Point(maxX, maxY, maxZ, 0, 0);
    }

    private static boolean inside(double v, int min, int max) {
        return v >= min && v < max + 1;
    }
}
