/*
 * Lists the upgrade kinds and marks the four that enlarge a capacity. UpgradeDef uses that mark to
 * decide whether extraCapacity must be set.
 */
package studio.welmeren.farmrush.core.catalog;

/// Los tipos de mejora de la parcela.
public enum UpgradeType {

    /// Slots de corral adicionales.
    PEN,

    BACKPACK,

    STORAGE,

    FEEDER,

    PROXIMITY,

    COLLECTOR;

    /// Si el tipo amplía una capacidad.
    public boolean expandsCapacity() {
        return this == PEN || this == BACKPACK || this == STORAGE || this == FEEDER;
    }
}
