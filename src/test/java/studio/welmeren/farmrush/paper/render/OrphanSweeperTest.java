/*
 * Job 30 through the plug-in: farm entities left by a crash are swept when the plug-in starts
 * again and when their chunk loads, and a slow per-second tick logs the budget warning; then which
 * entities a chunk load may take.
 */
package studio.welmeren.farmrush.paper.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.core.common.MatchId;
import studio.welmeren.farmrush.paper.match.TestServer;

class OrphanSweeperTest {

    @TempDir
    Path dir;

    @Test
    void aCrashLeavesFarmEntitiesThatStartAndChunkLoadsSweepAndSlowSecondsAreLogged() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "join Bob", "Alice: /farmrush admin scenario solo demo confirm",
                    "Alice: tp 300 65 300", "Alice: /farmrush admin scenario solo far confirm", "Alice: tp 0.5 65 0.5",
                    "Alice: /farmrush join demo", "Alice: /farmrush bots", "Bob: /farmrush join far", "Bob: /farmrush bots",
                    "/farmrush admin music on", "/farmrush admin music set calm minecraft:music_disc.cat 1", "wait 17");
            // A one-second track restarts in every per-second tick; printing it is made slow.
            test.server.setEcho(line -> {
                if (line.contains("] sound: ")) sleep();
            });
            assertTrue(test.text("wait 65").contains("WARNING: El motor de juego tardó"));
            test.server.setEcho(null);

            String restart = test.text("restart crash");
            assertTrue(restart.matches("(?s).*Eliminadas \\d+ entidades huérfanas de FarmRush.*"), restart);
            // The far arena's chunks were not loaded at the start: its market shows up with the chunk...
            test.run("join Alice");
            assertFalse(test.run("Alice: tp 300 65 300", "entities kind=market").isEmpty());
            // ...and is gone once the chunk's entities have been announced.
            test.run("wait 1");
            assertEquals(List.of(), test.run("entities farmrush"));
        }
    }

    @Test
    void aChunkLoadTakesOnlyEntitiesOfMatchesThatAreGone() {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm", "Alice: /farmrush join demo",
                    "Alice: /farmrush bots", "wait 17");
            EntityTags tags = new EntityTags(test.plugin());
            Location at = new Location(test.server.world(), 10, 65, 10);
            Entity ours = test.server.world().getEntities().stream().filter(e -> tags.matchOf(e).isPresent()).findFirst().orElseThrow();
            Chicken wild = test.server.world().spawn(at, Chicken.class);
            Chicken stale = test.server.world().spawn(at, Chicken.class);
            tags.tag(stale, MatchId.random(), EntityTags.ANIMAL, "1");
            List<Entity> loaded = new ArrayList<>(List.of(ours, wild, stale));
            test.server.getPluginManager().callEvent(new EntitiesLoadEvent(test.server.world().getChunkAt(0, 0), loaded));
            assertTrue(ours.isValid() && wild.isValid());
            assertFalse(stale.isValid());
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
