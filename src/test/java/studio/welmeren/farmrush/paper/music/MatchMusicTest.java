/*
 * Job 27 through the plug-in: match music by phase and its admin command; then the rules the
 * playback loop rests on (phase choice, loop length, volume, fallback, bad sounds).
 */
package studio.welmeren.farmrush.paper.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class MatchMusicTest {

    @TempDir
    Path dir;

    @Test
    void aMatchPlaysThePhaseOfTheSecondsLeftAndStopsOnLeave() {
        try (TestServer test = TestServer.start(dir)) {
            // The tense phase is set to begin at 715 seconds left, so it arrives a few seconds
            // into a 720-second match.
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm",
                    "Alice: /farmrush admin music on", "Alice: /farmrush admin music from tense 715");
            // Sixteen seconds start the match, with more than 715 seconds left, so the calm phase
            // plays.
            String start = test.text("Alice: /farmrush join solo", "wait 16");
            // No resource pack on the stand-in: the fallback of calm plays.
            assertTrue(start.contains("[Alice] sound: minecraft:music_disc.cat (record, volume 0.60)"), start);
            // Six more seconds cross the 715 mark, so the calm track is stopped and the tense one
            // starts.
            String tense = test.text("wait 6");
            assertTrue(tense.contains("[Alice] sound stop: minecraft:music_disc.cat")
                    && tense.contains("[Alice] sound: minecraft:music_disc.chirp"), tense);
            // Leaving stops the track that is playing, not only future ticks.
            assertTrue(test.text("Alice: /farmrush leave")
                    .contains("[Alice] sound stop: minecraft:music_disc.chirp"));
        }
    }

    @Test
    void theAdminCommandRefusesBadValuesAndNeverOverwritesABrokenFile() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // A sound outside the known discs has no length, so set refuses it until the seconds
            // are given.
            assertEquals(List.of("[console] [FarmRush] Unknown sound length: add the seconds."),
                    test.run("/farmrush admin music set calm minecraft:my.song"));
            // Each of these is refused with usage: a fractional length, an unknown phase, a
            // negative start and a volume that is not a number.
            for (String bad : List.of("set calm minecraft:my.song 0.5", "set nope minecraft:music_disc.cat",
                    "from calm -1", "volume loud")) {
                assertTrue(test.text("/farmrush admin music " + bad).contains("Usage"), bad);
            }
            // A known disc needs no length, and 174 seconds is written for it.
            test.run("/farmrush admin music set calm minecraft:music_disc.far");
            Path file = dir.resolve("plugins/FarmRush/music.yml");
            assertTrue(Files.readString(file).contains("length: 174"));

            // The file is broken on disk and reloaded. Turning music on then fails to save and
            // leaves the broken text as it was.
            Files.writeString(file, "phases: [unclosed");
            test.plugin().bootstrap().matches().music().store().reload();
            assertEquals(List.of("[console] [FarmRush] Could not save music.yml."), test.run("/farmrush admin music on"));
            assertEquals("phases: [unclosed", Files.readString(file));
        }
    }

    @Test
    void thePhaseIsTheSmallestStartedOneAndTheCalmOneCoversTheRest() throws Exception {
        // A phase has begun once the seconds left are at or below its from value, and the smallest
        // such value wins. At 90 none has begun, so calm is used. At 60 tense has begun. At 10
        // both tense and frantic have, and frantic's 15 is smaller.
        MusicStore store = store("""
                phases:
                  calm: {from: 0, sound: "minecraft:music_disc.cat"}
                  tense: {from: 60, sound: "minecraft:music_disc.chirp"}
                  frantic: {from: 15, sound: "minecraft:music_disc.pigstep"}
                """);
        assertEquals("calm", store.phaseAt(90).orElseThrow().id());
        assertEquals("tense", store.phaseAt(60).orElseThrow().id());
        assertEquals("frantic", store.phaseAt(10).orElseThrow().id());
        // Without a calm phase, 61 seconds left, before tense begins, choose nothing.
        assertTrue(store("phases: {tense: {from: 60, sound: x}}").phaseAt(61).isEmpty());
    }

    @Test
    void aTrackLoopsAfterItsLengthRestartsOnAVolumeChangeAndABadSoundStopsIt() throws Exception {
        // Calm has a pack sound and a 3-second fallback. Tense has a sound string that is not a
        // valid key.
        MusicStore store = store("""
                enabled: true
                phases:
                  calm: {from: 0, sound: "farmrush:music.calm", fallback: "minecraft:music_disc.cat",
                         fallback-length: 3}
                  tense: {from: 60, sound: "Not A Key"}
                """);
        // Output records each call as text. The boolean array lets the test switch the resource
        // pack from inside the anonymous class.
        List<String> sent = new ArrayList<>();
        boolean[] pack = {false};
        MatchMusic music = new MatchMusic(store, new MatchMusic.Output() {
            @Override
            public void play(Player player, Key sound, Sound.Source source, float volume) {
                sent.add("play " + sound.asString() + " " + volume);
            }

            @Override
            public void stop(Player player, Key sound) {
                sent.add("stop " + sound.asString());
            }

            @Override
            public boolean hasResourcePack(Player player) {
                return pack[0];
            }
        });
        UUID id = UUID.randomUUID();
        // The proxy Player returns the fixed UUID for getUniqueId and null for every other call.
        Player player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> "getUniqueId".equals(method.getName()) ? id : null);

        // Four ticks at 300 seconds left, each one second, with no pack. The fallback plays at
        // tick 0, its 3 seconds run out at tick 3, and there it is stopped and replayed.
        for (int second = 0; second < 4; second++) {
            music.tick(player, 300);
        }
        assertEquals(List.of("play minecraft:music_disc.cat 0.6", "stop minecraft:music_disc.cat",
                "play minecraft:music_disc.cat 0.6"), sent);
        sent.clear();
        // The volume change and the new pack together stop the fallback and start the pack sound
        // at full volume.
        store.setVolume(1);
        pack[0] = true;
        music.tick(player, 300);
        assertEquals(List.of("stop minecraft:music_disc.cat", "play farmrush:music.calm 1.0"), sent);
        sent.clear();
        // At 30 left tense applies, and its sound is not a key: the calm track is stopped and
        // nothing is played.
        music.tick(player, 30);
        assertEquals(List.of("stop farmrush:music.calm"), sent);
    }

    private MusicStore store(String yaml) throws Exception {
        // The file is created inside the TempDir, so JUnit removes it with the folder.
        Path file = Files.createTempFile(dir, "music", ".yml");
        Files.writeString(file, yaml);
        return new MusicStore(file.toFile(), Logger.getLogger("test"));
    }
}
