package studio.welmeren.farmrush.paper.guard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;
import studio.welmeren.farmrush.paper.presentation.Messages;

/** The command whitelist in a running match, through the plug-in as it runs on the server. */
class MatchGuardTest {

    @TempDir
    Path dir;

    @Test
    void inAMatchOnlyListedCommandsRunAndTheOwnCommandPassesUnderAnyName() throws Exception {
        // The parser's default list, [farm]: only the alias of the plug-in's command.
        Path config = dir.resolve("plugins/FarmRush/config.yml");
        Files.createDirectories(config.getParent());
        try (var in = getClass().getResourceAsStream("/config.yml")) {
            Files.writeString(config, new String(in.readAllBytes()).replaceFirst("\\s+- farmrush", ""));
        }
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Alice op", "Alice: /farmrush admin scenario solo demo confirm", "wait 2",
                    "Alice: /farmrush join solo", "wait 20");

            // Other commands are refused, whatever their prefix or case.
            String refused = test.text("Alice: /minecraft:HELP me");
            assertTrue(refused.contains(Messages.plain("guard.command-blocked", "command", "help")), refused);
            // The plug-in's own command passes under its name, not only under the listed alias.
            String left = test.text("Alice: /farmrush leave");
            assertTrue(left.contains(Messages.plain("join.left")), left);
        }
    }
}
