/*
 * Keeps one music track per player in step with a match countdown. Each once-per-second tick asks
 * MusicStore for the phase that matches the seconds left and turns its sound into a Key. It then
 * either lets the current sound keep playing or restarts it. The per-player map records what was
 * last sent, so the same sound is not resent every second. All audio goes through Output, and
 * start always calls stop first, so a player has at most one tracked sound.
 */
package studio.welmeren.farmrush.paper.music;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.sound.SoundStop;

import org.bukkit.entity.Player;

/**
 * Música de las partidas, vista desde el jugador.
 *
 * <p>Una fase no es un archivo: es «quedan N segundos → este sonido». Por eso el loop no lo da
 * Minecraft sino este reloj: cada segundo se mira el tiempo que queda, se elige la fase que toca
 * y, si no estaba ya sonando, se lanza.
 *
 * <p>La salida del sonido va por {@link Output}, que se puede sustituir para probar la lógica
 * sin un servidor de por medio.
 */
public final class MatchMusic {

    private final MusicStore store;
    private final Output output;
    /**
     * Last sound sent to each player, keyed by UUID. An entry exists only between start and stop
     * or forget.
     */
    private final Map<UUID, Playing> playing = new HashMap<>();

    public MatchMusic(MusicStore store) {
        this(store, new BukkitOutput());
    }

    public MatchMusic(MusicStore store, Output output) {
        this.store = Objects.requireNonNull(store, "store");
        this.output = Objects.requireNonNull(output, "output");
    }

    public MusicStore store() {
        return store;
    }

    /**
     * Una vuelta del reloj; se llama cada segundo.
     */
    public void tick(Player player, long secondsLeft) {
        // Null when music is disabled or no phase applies. The fallback track is chosen only for a
        // sound in the farmrush namespace, when a fallback exists and the player has no loaded
        // resource pack.
        MusicStore.Track track = store.enabled()
                ? store.phaseAt(secondsLeft).map(phase -> {
            // Un sonido propio sin paquete no lo oye nadie: se usa el de reserva si lo hay.
            boolean own = phase.track().sound().startsWith("farmrush:");
            return own && phase.fallback() != null && !output.hasResourcePack(player) ? phase.fallback() : phase.track();
        }).orElse(null)
                : null;
        // A sound that does not parse as a key counts as no music, so the player is stopped
        // instead of being sent it.
        Key key = track == null ? null : MusicStore.key(track.sound()).orElse(null);
        if (key == null) {
            stop(player);
            return;
        }

        // The counter only advances when the sound and volume still match, because && stops early.
        // With length 20, start leaves it at 0, the next 19 ticks raise it to 1..19 and return,
        // and the 20th tick makes it 20 and restarts the sound. A changed volume restarts the
        // sound at once.
        Playing current = playing.get(player.getUniqueId());
        // Si el sonido no ha terminado de sonar se deja seguir.
        if (current != null
                && current.sound.equals(key)
                && current.volume == store.volume()
                && ++current.seconds < track.length()) {
            return;
        }
        start(player, key);
    }

    /**
     * Suena una fase sin mirar el tiempo.
     */
    public boolean preview(Player player, String phase) {
        // Always uses the primary track, never the fallback, and ignores both enabled and the
        // countdown. The next tick replaces or stops it according to the real phase.
        Key key = store.phase(phase).flatMap(p -> MusicStore.key(p.track().sound())).orElse(null);
        if (key == null) {
            return false;
        }
        start(player, key);
        return true;
    }

    public void stop(Player player) {
        Playing current = playing.remove(player.getUniqueId());
        if (current != null) {
            output.stop(player, current.sound);
        }
    }

    /**
     * Olvida al jugador sin emitir parada alguna.
     */
    public void forget(UUID player) {
        // Only drops the entry, so the next tick for this UUID starts its phase afresh.
        playing.remove(player);
    }

    private void start(Player player, Key sound) {
        // The earlier sound is stopped and forgotten before the new entry is stored, so the
        // seconds counter starts again at 0.
        stop(player);
        // Volume is captured here so that tick notices when the store's volume changes later.
        Playing next = new Playing(sound, store.volume());
        playing.put(player.getUniqueId(), next);
        output.play(player, sound, store.source(), next.volume);
    }

    // --- detalle de plomería ------------------------------------------------------------

    /** Lo último que se mandó al cliente. */
    private static final class Playing {
        private final Key sound;
        private final float volume;
        private int seconds;

        private Playing(Key sound, float volume) {
            this.sound = sound;
            this.volume = volume;
        }
    }

    /**
     * Por dónde sale el sonido.
     */
    public interface Output {
        void play(Player player, Key sound, Sound.Source source, float volume);

        void stop(Player player, Key sound);

        /** {@code true} solo si el paquete de recursos consta como cargado. */
        boolean hasResourcePack(Player player);
    }

    private static final class BukkitOutput implements Output {
        @Override
        public void play(Player player, Key sound, Sound.Source source, float volume) {
            // LinkageError is caught along with RuntimeException because a server API method
            // missing at runtime surfaces as NoSuchMethodError.
            try {
                // Primero se corta la categoría MUSIC para que no se solape con la canción nueva.
                player.stopSound(SoundStop.source(Sound.Source.MUSIC));
                // self(): suena en el propio jugador, sin atenuación por distancia.
                player.playSound(Sound.sound(sound, source, volume, 1f), Sound.Emitter.self());
            } catch (RuntimeException | LinkageError ignored) {
                // que falle el audio no tumba ninguna máquina de estados
            }
        }

        @Override
        public void stop(Player player, Key sound) {
            try {
                player.stopSound(SoundStop.named(sound));
            } catch (RuntimeException | LinkageError ignored) {
                // idem
            }
        }

        @Override
        public boolean hasResourcePack(Player player) {
            // Compares the status's string form, so a null status becomes "null" and counts as not
            // loaded.
            try {
                // Si el servidor no permite consultarlo, se responde false.
                return RESOURCE_PACK_OK.equals(String.valueOf(player.getResourcePackStatus()));
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }

        private static final String RESOURCE_PACK_OK = "SUCCESSFULLY_LOADED";
    }
}
