/*
 * Plans a walk across a grid of cells with A*, asking the caller's Free test which cells can be
 * entered. Entries in the queue are ordered by cost so far plus straight-line distance to the
 * goal. A cell that is reached more cheaply is queued again, and the older entry is skipped when
 * it comes off the queue. The search is capped, and the path leads to the goal or to the cell
 * found closest to it.
 */
package studio.welmeren.farmrush.paper.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

final class BotPath {
    /**
     * Counts every poll, stale ones included, so the search stops after 2000 polls even when the
     * goal cannot be reached.
     */
    private static final int MAX_VISITED = 2000;

    record Cell(int x, int z) {
    }

    @FunctionalInterface
    interface Free {
        boolean test(int x, int z);
    }

    /**
     * score is cost plus straight-line distance to the goal; only score orders the queue.
     */
    private record Node(Cell cell, double cost, double score) {
    }

    private BotPath() {
    }

    // A* over an 8-connected grid; if the goal is not reached, returns the path to the closest cell found.
    static List<Cell> find(Cell start, Cell goal, Free free) {
        Map<Cell, Cell> cameFrom = new HashMap<>();
        Map<Cell, Double> costs = new HashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.score(), b.score()));
        costs.put(start, 0.0);
        open.add(new Node(start, 0.0, distance(start, goal)));
        Cell best = start;
        int visited = 0;
        while (!open.isEmpty() && visited++ < MAX_VISITED) {
            Node node = open.poll();
            Cell cell = node.cell();
            // PriorityQueue cannot lower a priority, so cheaper routes add new nodes and this
            // drops the outdated ones.
            if (node.cost() > costs.get(cell)) {
                continue;
            }
            // A strict comparison keeps the first cell found at a given distance when later cells
            // tie with it.
            if (distance(cell, goal) < distance(best, goal)) {
                best = cell;
            }
            if (cell.equals(goal)) {
                break;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Diagonal moves need both adjacent orthogonal cells free, so corners are not cut.
                    if ((dx | dz) == 0 || !free.test(cell.x() + dx, cell.z() + dz)
                            || (dx != 0 && dz != 0
                            && (!free.test(cell.x() + dx, cell.z()) || !free.test(cell.x(), cell.z() + dz)))) {
                        continue;
                    }
                    Cell next = new Cell(cell.x() + dx, cell.z() + dz);
                    // A diagonal step costs √2 ≈ 1.414, its true length, so the Euclidean
                    // heuristic never overestimates.
                    double cost = node.cost() + (dx != 0 && dz != 0 ? Math.sqrt(2) : 1.0);
                    if (cost < costs.getOrDefault(next, Double.MAX_VALUE)) {
                        costs.put(next, cost);
                        cameFrom.put(next, cell);
                        open.add(new Node(next, cost, cost + distance(next, goal)));
                    }
                }
            }
        }
        List<Cell> path = new ArrayList<>();
        // Walks predecessors back from best; start has no entry, which ends the loop. If nothing
        // better than start was found, the path is just [start]. Start itself is never checked
        // with free.
        for (Cell cell = best; cell != null; cell = cameFrom.get(cell)) {
            path.add(cell);
        }
        Collections.reverse(path);
        return path;
    }

    private static double distance(Cell a, Cell b) {
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }
}
