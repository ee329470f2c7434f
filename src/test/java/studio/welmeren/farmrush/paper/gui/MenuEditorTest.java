/*
 * Job 28 through the plug-in: the in-game menu editor and its command-line edits, saved in
 * menus.yml; then the rules of MenuStore and the editor's refusals.
 */
package studio.welmeren.farmrush.paper.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;
import studio.welmeren.farmrush.paper.presentation.Menu;

/**
 * Some tests drive the editor through commands and clicks on a running server, while others build
 * a MenuStore directly over a menus.yml at the temp directory root, apart from the plug-in's own
 * file under plugins/FarmRush.
 */
class MenuEditorTest {

    @TempDir
    Path dir;

    @Test
    void anAdminRearrangesTheModeMenuInGameAndByCommand() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // The clicks are checked only by their results below: the Solo button ends on slot 0,
            // a DIAMOND type, a hidden button and four rows are saved, and the console lines then
            // set the title, the close button's name and lore, and the header item by command.
            test.run("join Alice op", "Alice: /farmrush admin gui modes",
                    "Alice: slot 10", "Alice: slot 0",
                    "Alice: slot 20 right", "wait 0.1", "Alice: hold DIAMOND", "Alice: slot 10", "Alice: slot 14",
                    "Alice: slot 22", "wait 0.1", "Alice: slot 29", "wait 0.1", "Alice: close",
                    "/farmrush admin gui title modes <gold>Pick a mode",
                    "/farmrush admin gui name modes close <red>Bye",
                    "/farmrush admin gui lore modes close one|<default>",
                    "/farmrush admin gui item modes header vanilla:CLOCK");
            // Opening the mode menu as a player renders it with every edit applied, so each change
            // can be read from the listed slots.
            String menu = test.text("Alice: /farmrush play");
            assertTrue(menu.contains("[Alice] opens: Pick a mode"), menu);
            // The moved button must appear only at its new slot, not at both.
            assertTrue(menu.contains("slot 0: WHEAT x1 \"Solo\"") && !menu.contains("slot 10: WHEAT"), menu);
            // The header's item is swapped to CLOCK while its name stays as it was.
            assertTrue(menu.contains("slot 4: CLOCK x1 \"FarmRush\""), menu);
            // The close button keeps its BARRIER item and shows the name set by command without
            // the colour tag.
            assertTrue(menu.contains("slot 22: BARRIER x1 \"Bye\""), menu);
            // Slot 35 exists only with a fourth row (4 × 9 = 36 slots, last index 35), and the
            // hidden difficulty button is no longer drawn.
            assertTrue(menu.contains("slot 35: ") && !menu.contains("Bot difficulty"), menu);
            String saved = Files.readString(dir.resolve("plugins/FarmRush/menus.yml"));
            assertTrue(saved.contains("type: DIAMOND") && saved.contains("hidden: true") && saved.contains("rows: 4"), saved);
        }
    }

    @Test
    void aMoveSwapsWithTheButtonOnTheTargetAndRowsAreClampedOrDropped() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            MenuStore store = store(test);
            // Close starts on 22, as the reset below shows, so moving it to 16 sends bot-toggle,
            // which held 16, to 22.
            store.move(MenuScreen.MODES, "close", 16);
            assertEquals(16, store.slot(MenuScreen.MODES, "close"));
            assertEquals(22, store.slot(MenuScreen.MODES, "bot-toggle"));
            // A hidden button has no slot, so moving it displaces nobody.
            store.setHidden(MenuScreen.MODES, "difficulty", true);
            store.move(MenuScreen.MODES, "difficulty", 16);
            // slot() returns -1 for a hidden button, and close keeps the 16 it was given before.
            assertEquals(-1, store.slot(MenuScreen.MODES, "difficulty"));
            assertEquals(16, store.slot(MenuScreen.MODES, "close"));

            // Seven rows are clamped to MAX_ROWS rather than refused.
            store.setRows(MenuScreen.MODES, 7);
            assertEquals(MenuStore.MAX_ROWS, store.rows(MenuScreen.MODES));
            store.setRows(MenuScreen.MODES, MenuScreen.DEFAULT_ROWS);
            // Setting the default row count removes the rows key from the file instead of writing
            // the default.
            assertFalse(Files.readString(dir.resolve("menus.yml")).contains("rows"));
            // After a reset with a null second argument, close is back on its default slot 22.
            store.reset(MenuScreen.MODES, null);
            assertEquals(22, store.slot(MenuScreen.MODES, "close"));
        }
    }

    @Test
    void decorateKeepsTheAmountAndGlintAndInsertsTheBuiltInLore() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            MenuStore store = store(test);
            store.setItem(MenuScreen.FEEDER, "feed", "vanilla:HAY_BLOCK");
            // "<name>" is filled with the item's own name, so "Feed" is shown as "Feed!".
            store.setName(MenuScreen.FEEDER, "feed", "<name>!");
            // "<default>" is replaced by the item's own lore, so the result is "new" followed by
            // "old".
            store.setLore(MenuScreen.FEEDER, "feed", List.of("new", "<default>"));
            // The input is a glinting stack of 3 WHEAT, to check that decorate keeps the amount
            // and glint while changing the type.
            ItemStack original = Menu.glint(Menu.button(Material.WHEAT, 3, Component.text("Feed"), List.of(Component.text("old"))));
            ItemStack shown = store.decorate(MenuScreen.FEEDER, "feed", original);
            assertEquals(Material.HAY_BLOCK, shown.getType());
            assertEquals(3, shown.getAmount());
            assertTrue(Menu.hasGlint(shown));
            assertEquals("Feed!", plain(shown.getItemMeta().displayName()));
            assertEquals(List.of("new", "old"), shown.getItemMeta().lore().stream().map(MenuEditorTest::plain).toList());
        }
    }

    @Test
    void aBrokenMenusFileIsNeitherUsedNorOverwritten() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // Malformed YAML, with an unclosed flow sequence, is written before the store is built
            // and reads the file.
            Files.writeString(dir.resolve("menus.yml"), "modes: {rows: 5, title: [unclosed");
            MenuStore store = store(test);
            assertEquals(MenuScreen.DEFAULT_ROWS, store.rows(MenuScreen.MODES));
            // With the file unreadable, setRows reports failure and leaves the text byte for byte
            // as written.
            assertFalse(store.setRows(MenuScreen.MODES, 2));
            assertEquals("modes: {rows: 5, title: [unclosed", Files.readString(dir.resolve("menus.yml")));
        }
    }

    @Test
    void theEditorRefusesWhatItCannotDo() {
        try (TestServer test = TestServer.start(dir)) {
            // The demo scenario is built here so that the join at the end of this test has an
            // arena.
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm");
            // "nope" is no button and "nowhere" no screen; each answers with usage text as its
            // first line.
            assertTrue(test.run("/farmrush admin gui name modes nope Hi").get(0).contains("Usage"));
            assertTrue(test.run("/farmrush admin gui title nowhere Hi").get(0).contains("Usage"));
            // Taking the item from a hand needs a player, so the console is refused.
            assertEquals(List.of("[console] [FarmRush] Only players can do that."),
                    test.run("/farmrush admin gui item modes close hand"));
            assertTrue(test.text("Alice: /farmrush admin gui item modes close hand")
                    .contains("Hold an item first."));
            // The menu is reset only by a shift-click on its TNT.
            test.run("/farmrush admin gui title modes Hello", "Alice: /farmrush admin gui modes");
            // A plain click on slot 35 leaves the title set by command in place.
            test.run("Alice: slot 35", "wait 0.1");
            assertTrue(test.run("Alice: close", "Alice: /farmrush play").contains("[Alice] opens: Hello"));
            // Only the shift-click resets, bringing the title back to "Game modes".
            test.run("Alice: close", "Alice: /farmrush admin gui modes", "Alice: slot 35 shift", "wait 0.1", "Alice: close");
            assertTrue(test.run("Alice: /farmrush play").contains("[Alice] opens: Game modes"));

            // After the solo join and its countdown, the editor is refused while Alice is in a
            // lobby or match.
            test.run("Alice: close", "Alice: /farmrush join solo", "wait 16");
            assertTrue(test.text("Alice: /farmrush admin gui").contains("You are already in a lobby or match."));
        }
    }

    /**
     * Each call gives a fresh store over its own file, sharing the running plug-in's integrations.
     */
    private MenuStore store(TestServer test) {
        return new MenuStore(dir.resolve("menus.yml").toFile(), test.plugin().bootstrap().matches().integrations(),
                Logger.getLogger("test"));
    }

    /**
     * Strips formatting so names and lore compare as plain text.
     */
    private static String plain(Component text) {
        return net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(text);
    }
}
