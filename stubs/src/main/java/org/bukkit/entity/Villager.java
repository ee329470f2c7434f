// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Keyed;

public interface Villager extends Ageable {
    Profession getProfession();

    void setProfession(Profession profession);

    interface Profession extends Keyed {
    }
}
