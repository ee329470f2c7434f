/*
 * Holds the per-tier tuning values as enum constants, which FarmBot reads through accessors, plus
 * a wrapping next() for cycling tiers and a lenient parse from free text.
 */
package studio.welmeren.farmrush.core.bot;

/**
 * The three opponent tiers. Everything that scales the bot's performance is here:
 * decision cadence, how many actions it takes per decision, how wide it invests,
 * and which opportunity classes it is allowed to see.
 */
public enum BotDifficulty {

    /**
     * Constructor order: id, think interval in ms, actions per decision, chicken target, machine
     * target, market timing, global sniping. So EASY decides roughly every 2.8 s with one action
     * and a machine target of 0, while HARD decides every 0.8 s with up to three actions.
     */
    EASY("facil", 2_800, 1, 4, 0, false, false),
    NORMAL("normal", 1_500, 2, 7, 1, true, true),
    HARD("dificil", 800, 3, 12, 2, true, true);

    private final String id;
    private final long thinkIntervalMillis;
    private final int actionsPerDecision;
    private final int targetChickens;
    private final int targetMachines;
    private final boolean timesMarket;
    private final boolean snipesGlobal;

    BotDifficulty(String id, long thinkIntervalMillis, int actionsPerDecision, int targetChickens,
            int targetMachines, boolean timesMarket, boolean snipesGlobal) {
        this.id = id;
        this.thinkIntervalMillis = thinkIntervalMillis;
        this.actionsPerDecision = actionsPerDecision;
        this.targetChickens = targetChickens;
        this.targetMachines = targetMachines;
        this.timesMarket = timesMarket;
        this.snipesGlobal = snipesGlobal;
    }

    public String id() {
        return id;
    }

    public long thinkIntervalMillis() {
        return thinkIntervalMillis;
    }

    public int actionsPerDecision() {
        return actionsPerDecision;
    }

    public int targetChickens() {
        return targetChickens;
    }

    public int targetMachines() {
        return targetMachines;
    }

    public boolean timesMarket() {
        return timesMarket;
    }

    public boolean snipesGlobal() {
        return snipesGlobal;
    }

    /**
     * Wraps in declaration order, so HARD (ordinal 2) gives (2 + 1) % 3 = 0, which is EASY.
     */
    public BotDifficulty next() {
        BotDifficulty[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /**
     * Null, blank or unknown text yields an empty Optional instead of an exception, which leaves
     * the fallback to the caller.
     */
    public static java.util.Optional<BotDifficulty> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return java.util.Optional.empty();
        }
        // Trimming and Locale.ROOT lower-casing make matching independent of surrounding spaces,
        // case and default locale. Folding the two accented vowels lets accented spellings hit the
        // same cases.
        String clean = raw.trim().toLowerCase(java.util.Locale.ROOT).replace('á', 'a').replace('í', 'i');
        return switch (clean) {
            case "facil", "easy" -> java.util.Optional.of(EASY);
            case "normal", "media", "medium" -> java.util.Optional.of(NORMAL);
            case "dificil", "hard", "pro" -> java.util.Optional.of(HARD);
            default -> java.util.Optional.empty();
        };
    }
}
