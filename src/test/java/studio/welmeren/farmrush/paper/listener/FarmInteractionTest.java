/*
 * Job 9 through the plug-in: a right-click on a product, a machine and the three stations of a
 * running match; then the refusals of a click and the protection of the farm mobs.
 */
package studio.welmeren.farmrush.paper.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import studio.welmeren.farmrush.paper.match.TestServer;

class FarmInteractionTest {

    @TempDir
    Path dir;


    @Test
    void aRightClickCollectsAProductWorksAMachineAndOpensEachStation() {
        // The balance line of the config is replaced so that Alice starts with 1000 coins.
        try (TestServer test = TestServer.soloMatch(dir, "starting-balance: 100", "starting-balance: 1000")) {
            String alice = test.server.player("Alice").getUniqueId().toString();
            // The packer unlocks at two minutes; by then the hens have laid.
            test.run("wait 120", "Alice: tp -21.5 65 1");
            List<String> eggs = test.entities("product", "INTERACTION -");
            StringBuilder picked = new StringBuilder();
            // Every egg is clicked and the outputs are joined, because which click prints the
            // "(1/10)" line is not fixed.
            eggs.forEach(egg -> picked.append(test.text("Alice: click " + egg)));
            assertTrue(picked.toString().contains("[Alice] actionbar: [FarmRush] +1 Egg (1/10)"), picked.toString());

            // Her feeder is found by her UUID, and a click on it opens the Farm menu.
            assertTrue(test.text("Alice: click " + test.entities("feeder", alice).get(0)).contains("[Alice] opens: Farm"));
            // Slot 16 opens the upgrades page, where slot 0 buys the packer.
            test.run("Alice: slot 16", "wait 1", "Alice: slot 0", "Alice: close");
            test.run("Alice: tp -24 65 7");
            // The machine is picked out by its x coordinate, -24.50.
            String machine = test.entities("machine", "-24.50").get(0);
            String loaded = test.text("Alice: click " + machine);
            // The click loads her ten eggs into the machine.
            assertTrue(loaded.contains("[Alice] actionbar: [FarmRush] Loaded 10 Egg"), loaded);
            // Twenty seconds later a second click on the machine yields the egg box.
            assertTrue(test.text("wait 20", "Alice: click " + machine).contains("Egg box"));

            test.run("Alice: tp -24 65 -4");
            assertTrue(test.text("Alice: click " + test.entities("storage", alice).get(0)).contains("[Alice] opens: Storage"));
            test.run("Alice: close", "Alice: tp 2 65 2");
            assertTrue(test.text("Alice: click " + test.entities("market").get(0)).contains("[Alice] opens: Market"));
        }
    }

    @Test
    void aClickOutOfReachDoesNothingAndOneOnAnotherFarmIsNotYours() {
        try (TestServer test = TestServer.soloMatch(dir)) {
            // Alice stands on her plot, 24 blocks from the market.
            String market = test.entities("market").get(0);
            // From her plot the market is out of reach, so the click opens nothing.
            assertFalse(test.text("Alice: click " + market).contains("opens"));
            // The bot's plot mirrors hers across the market.
            test.run("Alice: tp 24 65 0");
            // The bot's id is read from the farmrush:ref value on its entity line.
            String bot = test.run("entities farmrush:kind=bot").get(0).split("farmrush:ref=")[1];
            assertTrue(test.text("Alice: click " + test.entities("feeder", bot).get(0)).contains("That isn't yours."));
            // The stand-in shows the same action bar once within two seconds.
            assertTrue(test.text("wait 3", "Alice: click " + test.entities("storage", bot).get(0)).contains("That isn't yours."));
        }
    }

    @Test
    void farmMobsTakeNoDamageAndDropNothingWhileOtherMobsDo() {
        try (TestServer test = TestServer.soloMatch(dir)) {
            // The entity id is the second space-separated field of the first animal line.
            LivingEntity hen = (LivingEntity) test.server.entity(Integer.parseInt(
                    test.run("entities farmrush:kind=animal").get(0).split(" ")[1]));
            double health = hen.getHealth();
            test.run("Alice: tp " + hen.getLocation().getX() + " 65 " + hen.getLocation().getZ());
            // Two hits by Alice leave the hen's health unchanged.
            test.run("Alice: hit " + hen.getEntityId(), "Alice: hit " + hen.getEntityId());
            assertEquals(health, hen.getHealth());
            // The fall damage and egg drop are fired straight at the plugin manager, with no
            // player involved, and both must come back cancelled.
            var fall = new EntityDamageEvent(hen, EntityDamageEvent.DamageCause.FALL, 2.0);
            test.server.getPluginManager().callEvent(fall);
            var egg = new EntityDropItemEvent(hen, test.server.world().dropItem(hen.getLocation(), new ItemStack(Material.EGG)));
            test.server.getPluginManager().callEvent(egg);
            assertTrue(fall.isCancelled() && egg.isCancelled());

            // A chicken of the world outside the match is hit as usual.
            Chicken wild = test.server.world().spawn(new Location(test.server.world(), -21, 65, 1), Chicken.class);
            double full = wild.getHealth();
            test.run("Alice: tp -21 65 1", "Alice: hit " + wild.getEntityId());
            assertTrue(wild.getHealth() < full);
        }
    }
}
