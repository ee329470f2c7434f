package studio.welmeren.farmrush.core.settings;

/**
 * Un punto exacto de la arena con su orientación.
 */
public record Point(double x, double y, double z, float yaw, float pitch) {}
