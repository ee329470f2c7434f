// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancel;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> lines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>(lines);
        this.side = side;
    }

    public Player getPlayer() { return player; }

    /** The live list of the four lines. */
    public List<Component> lines() { return lines; }

    public Component line(int index) { return lines.get(index); }

    public void line(int index, Component line) { lines.set(index, line); }

    public Side getSide() { return side; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
