/*
 * Labels returned by FarmBot.step, one per kind of action it last completed successfully.
 */
package studio.welmeren.farmrush.core.bot;

/** What the bot did on its last action. */
public enum BotActivity {
    IDLE,
    HARVESTING,
    FEEDING,
    UPGRADING,
    MACHINE,
    STORAGE,
    MARKET
}
