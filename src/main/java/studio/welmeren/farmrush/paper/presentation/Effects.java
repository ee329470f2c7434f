/*
 * Maps game moments to a fixed sound or particle effect. Sounds go straight to the player through
 * sound, after the optional soundListener is told about them. Particle effects are wrapped as
 * animations and queued on an AnimationQueue: enqueueBurst spreads a burst over several queue
 * steps, and readyOrderBeacon sends one pulse that only its player sees. Every call into the
 * server API is wrapped, so a failure there drops the effect instead of reaching the caller.
 */
package studio.welmeren.farmrush.paper.presentation;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * La presentación: sonidos y partículas para cada momento del juego.
 *
 * <p>Clase utilitaria con métodos estáticos —vocabulario, no un objeto que haya
 * que conseguir—. Los sonidos se reproducen al instante; las partículas se meten
 * en un {@link AnimationQueue} para no cargar el tick.
 */
public final class Effects {

    private Effects() {
    }

    // ---------------------------------------------------------------- recolección

    public static void collect(Player player) {
        // Each of these methods is only a preset of key, volume and pitch passed to sound, which
        // does nothing for a null player.
        sound(player, "minecraft:entity.item.pickup", 0.6f, 1.25f);
    }

    public static void buyFeed(Player player) {
        sound(player, "minecraft:block.composter.fill_success", 0.7f, 1.1f);
    }

    public static void buyAnimal(Player player) {
        sound(player, "minecraft:entity.chicken.egg", 0.8f, 1.1f);
    }

    public static void buyMachine(Player player) {
        sound(player, "minecraft:block.anvil.use", 0.55f, 1.25f);
    }

    public static void buyUpgrade(Player player) {
        sound(player, "minecraft:entity.player.levelup", 0.6f, 1.35f);
    }

    public static void sell(Player player) {
        sound(player, "minecraft:entity.experience_orb.pickup", 0.7f, 1.15f);
    }

    public static void storage(Player player) {
        sound(player, "minecraft:block.barrel.open", 0.55f, 1.15f);
    }

    public static void machineLoad(Player player) {
        sound(player, "minecraft:block.composter.fill_success", 0.6f, 0.9f);
    }

    public static void machineCollect(Player player) {
        sound(player, "minecraft:entity.experience_orb.pickup", 0.7f, 1.35f);
    }

    public static void batchReady(Player player) {
        sound(player, "minecraft:block.note_block.chime", 0.65f, 1.4f);
    }

    public static void contractOffered(Player player) {
        sound(player, "minecraft:block.note_block.bell", 0.65f, 1.1f);
    }

    public static void globalContractOffered(Player player) {
        sound(player, "minecraft:block.note_block.bell", 0.85f, 1.45f);
    }

    public static void contractReady(Player player) {
        sound(player, "minecraft:block.note_block.pling", 0.8f, 1.5f);
    }

    public static void contractDelivered(Player player) {
        sound(player, "minecraft:ui.toast.challenge_complete", 0.65f, 1.2f);
    }

    public static void eventStarted(Player player) {
        sound(player, "minecraft:block.note_block.bell", 0.8f, 0.9f);
    }

    public static void stageReached(Player player) {
        sound(player, "minecraft:entity.player.levelup", 0.7f, 1.2f);
    }

    public static void pricesChanged(Player player) {
        sound(player, "minecraft:block.note_block.chime", 0.5f, 1.0f);
    }

    public static void countdownTick(Player player, long secondsLeft) {
        // Pitch rises to 1.4 once secondsLeft is one or less; higher counts use 1.0.
        sound(player, "minecraft:block.note_block.pling", 0.6f, secondsLeft <= 1 ? 1.4f : 1.0f);
    }

    public static void matchStart(Player player) {
        sound(player, "minecraft:entity.player.levelup", 0.85f, 1.0f);
    }

    public static void matchWin(Player player) {
        sound(player, "minecraft:ui.toast.challenge_complete", 0.85f, 1.0f);
    }

    public static void matchFinish(Player player) {
        sound(player, "minecraft:block.note_block.pling", 0.7f, 1.0f);
    }

    public static void menuClick(Player player) {
        sound(player, "minecraft:ui.button.click", 0.45f, 1.2f);
    }

    public static void error(Player player) {
        sound(player, "minecraft:entity.villager.no", 0.55f, 1.0f);
    }

    public static void warning(Player player) {
        sound(player, "minecraft:block.note_block.bass", 0.7f, 0.8f);
    }

    /**
     * Observador de sonidos: si está puesto, se le avisa de cada sonido antes
     * de reproducirlo.
     */
    @FunctionalInterface
    public interface SoundListener {
        void onSound(Player player, String key, float volume, float pitch);
    }

    /**
     * Package-visible and volatile, so it can be replaced from another thread and each sound reads
     * the current value; null means no observer.
     */
    static volatile SoundListener soundListener;

    private static void sound(Player player, String key, float volume, float pitch) {
        if (player == null) return;
        // Read once into a local so the null check and the call cannot see different listeners.
        SoundListener listener = soundListener;
        // The listener hears about the sound before playback is attempted, including sounds whose
        // playback then fails.
        if (listener != null) listener.onSound(player, key, volume, pitch);
        try {
            player.playSound(player.getLocation(), key, SoundCategory.MASTER, volume, pitch);
        } catch (RuntimeException | LinkageError ignored) {
            // Un sonido que falla no debe romper al llamador.
        }
    }

    // ------------------------------------------------------ recolección de huevos

    /** Huevo recién puesto: una nube pequeña. */
    public static void eggSpawned(AnimationQueue animations, Location at) {
        // Each effect clones the location before raising it, so the caller's Location is not
        // moved.
        enqueueBurst(animations, at.clone().add(0, 0.25, 0),
                Particle.CLOUD, 1, 2, 0.12, 0.02, 0);
    }

    public static void eggCollected(AnimationQueue animations, Location at) {
        enqueueBurst(animations, at.clone().add(0, 0.3, 0),
                Particle.COMPOSTER, 1, 5, 0.2, 0.02, 0);
    }

    public static void eggStored(AnimationQueue animations, Location at) {
        enqueueBurst(animations, at.clone().add(0, 0.35, 0),
                Particle.END_ROD, 1, 3, 0.15, 0.03, 0);
    }

    public static void animalBought(AnimationQueue animations, Location at) {
        // Two steps with a rise of 0.15: hearts at 0.7 and then 0.85 above the given point.
        enqueueBurst(animations, at.clone().add(0, 0.7, 0),
                Particle.HEART, 2, 3, 0.3, 0.04, 0.15);
    }

    public static void feedBought(AnimationQueue animations, Location at) {
        enqueueBurst(animations, at.clone().add(0, 0.9, 0),
                Particle.COMPOSTER, 2, 4, 0.3, 0.02, 0.1);
    }

    public static void machineInstalled(AnimationQueue animations, Location at) {
        enqueueBurst(animations, at.clone().add(0, 0.8, 0),
                Particle.WAX_ON, 3, 4, 0.35, 0.03, 0.15);
    }

    /** Humo de una máquina en marcha. */
    public static void machineWorking(AnimationQueue animations, Location at) {
        // One step with one particle per call; steady smoke comes from calling this repeatedly,
        // and each call takes a queue slot.
        enqueueBurst(animations, at.clone().add(0, 1.0, 0),
                Particle.CAMPFIRE_COSY_SMOKE, 1, 1, 0.12, 0.015, 0);
    }

    public static void batchCompleted(AnimationQueue animations, Location at) {
        enqueueBurst(animations, at.clone().add(0, 0.9, 0),
                Particle.COMPOSTER, 2, 5, 0.3, 0.03, 0.15);
    }

    // --------------------------------------------------------------------- venta

    public static void sold(AnimationQueue animations, Location at) {
        enqueueBurst(animations, at.clone().add(0, 1.0, 0),
                Particle.WAX_ON, 2, 4, 0.3, 0.03, 0.12);
    }

    // ---------------------------------------------------------------- contratos

    /** Entregar un contrato: dos ráfagas a la vez, destellos y compost. */
    public static void contractCelebration(AnimationQueue animations, Location at) {
        // These are two separate animations, so each counts against the budget and either can be
        // dropped alone when the queue is full; END_ROD rises through offsets 1.0, 1.25, 1.5 and
        // 1.75.
        enqueueBurst(animations, at.clone().add(0, 1.0, 0),
                Particle.END_ROD, 4, 4, 0.4, 0.05, 0.25);
        enqueueBurst(animations, at.clone().add(0, 1.0, 0),
                Particle.COMPOSTER, 2, 6, 0.45, 0.03, 0.2);
    }

    /**
     * Señal de pedidos listos: un único pulso sobre el mercado, visible solo para
     * el jugador. Se mide contra el presupuesto de la cola igual que el resto.
     */
    public static void readyOrderBeacon(AnimationQueue animations, Player player, Location marketAt) {
        Objects.requireNonNull(animations, "animations");
        // A missing player or market point queues nothing, while a null queue still throws.
        if (player == null || marketAt == null) return;
        // Cloned so later changes to marketAt do not move the pulse.
        final Location target = marketAt.clone().add(0, 2.0, 0);
        animations.enqueue(() -> {
            // Online status and world are checked when the queue runs the step, not when it is
            // queued, since the player may have left or changed world in between.
            if (!player.isOnline() || !player.getWorld().equals(target.getWorld())) return false;
            spawnFor(player, target, Particle.END_ROD, 3, 0.35, 0.35, 0.35, 0.02);
            // Always false: one step, then the animation leaves the queue.
            return false;
        });
    }

    // ------------------------------------------------------------------- motor

    /**
     * Arma una ráfaga que se va espaciando, no una descarga: {@code steps}
     * emisiones, una por cada vez que la cola la atiende, subiendo
     * {@code risePerStep} en cada una.
     */
    private static void enqueueBurst(AnimationQueue animations, Location origin,
                                     Particle particle, int steps, int perStep,
                                     double spread, double speed, double risePerStep) {
        Objects.requireNonNull(animations, "animations");
        // A location without a world has nowhere to spawn, so nothing is queued; the result of
        // enqueue is ignored, so a full queue silently drops the burst.
        if (origin == null || origin.getWorld() == null) return;
        // base is a private copy, so the caller may reuse origin once this returns.
        Location base = origin.clone();
        animations.enqueue(new AnimationQueue.Animation() {
            private int step;

            @Override
            public boolean step() {
                // Step n is raised by risePerStep times n, so the first emission sits exactly at
                // base.
                Location at = step == 0 ? base
                        : base.clone().add(0, risePerStep * step, 0);
                // Vertical spread is 60% of the horizontal one; a spread of 0.3 gives 0.3, 0.18
                // and 0.3.
                spawn(at, particle, perStep, spread, spread * 0.6, spread, speed);
                // With steps 1 the first call returns false, and with steps 0 or less one emission
                // still happens before removal.
                return ++step < steps;
            }
        });
    }

    // ---------------------------------------------------- helpers defensivos
    // Una versión ligeramente distinta de la API no puede tirar el tick.

    private static void spawn(Location at, Particle particle, int count,
                              double dx, double dy, double dz, double speed) {
        World world = at.getWorld();
        // Checked again here because a queued step can run well after the location was captured.
        if (world == null) return;
        try {
            // Server errors, including LinkageError, are swallowed, so one bad particle costs one
            // effect, not the tick.
            world.spawnParticle(particle, at, count, dx, dy, dz, speed);
        } catch (RuntimeException | LinkageError ignored) {
            // Un efecto menos es mejor que una excepción por tick.
        }
    }

    private static void spawnFor(Player player, Location at, Particle particle, int count,
                                 double dx, double dy, double dz, double speed) {
        try {
            // player.spawnParticle shows the particles to this player only.
            player.spawnParticle(particle, at, count, dx, dy, dz, speed);
        } catch (RuntimeException | LinkageError ignored) {
            // Ídem: la señal es adorno.
        }
    }
}
