/*
 * Computes the final standings from a MatchContext. It reads each participant's balance, the
 * base-price value of its inventory and machine contents, its ledger and its completed contracts,
 * and from these builds ScoreBreakdown rows sorted by ORDER. rankTeams groups those rows by team,
 * sums the members who did not forfeit, and sorts the teams. All sums use exact arithmetic, so an
 * overflow throws ArithmeticException instead of wrapping.
 */
package studio.welmeren.farmrush.core.match;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import studio.welmeren.farmrush.core.catalog.Catalog;
import studio.welmeren.farmrush.core.catalog.ProductDef;
import studio.welmeren.farmrush.core.common.Coins;
import studio.welmeren.farmrush.core.common.ProductKey;
import studio.welmeren.farmrush.core.economy.Transaction;
import studio.welmeren.farmrush.core.economy.TransactionType;
import studio.welmeren.farmrush.core.inventory.ContainerKind;
import studio.welmeren.farmrush.core.market.PriceTable;
import studio.welmeren.farmrush.core.production.Machine;

/**
 * Ranking de la partida. {@code score = total} (= balance + liquidación); en igualdad ganan, en
 * orden, los contratos completados, las ventas brutas de productos transformados y, si persiste el
 * empate, quien tuviera la última entrada más antigua. Los descalificados quedan al final. Puro y
 * determinista.
 */
public final class Scoring {

    /**
     * Sorting on a boolean puts false first, so non-forfeited players come first. The numeric keys
     * sort descending, except the last income time, which sorts ascending. For example, with equal
     * totals, contracts and processed sales, a player whose last income came at 40000 ms ranks
     * above one at 55000 ms.
     */
    static final Comparator<ScoreBreakdown> ORDER =
            Comparator.comparing((ScoreBreakdown s) -> s.status() == ParticipantStatus.FORFEITED)
                    .thenComparing(ScoreBreakdown::total, Comparator.reverseOrder())
                    .thenComparing(ScoreBreakdown::contractsCompleted, Comparator.reverseOrder())
                    .thenComparing(
                            ScoreBreakdown::processedSalesGross, Comparator.reverseOrder())
                    .thenComparingLong(ScoreBreakdown::lastPositiveTxAtMillis);

    private Scoring() {}

    private static long value(PriceTable prices, ProductKey product, int amount) {
        // A product with no base price counts as 0. Otherwise 3 units at price 4 add 12.
        long price = prices.basePrice(product).map(Coins::amount).orElse(0L);
        return Math.multiplyExact(price, amount);
    }

    public static List<ScoreBreakdown> rank(MatchContext match) {
        Catalog catalog = match.catalog();
        PriceTable prices = match.prices();
        Map<String, ProductDef> byKey = new HashMap<>();
        // Indexes products by their key string so that a SELL transaction's reason string can be
        // matched to its ProductDef. If two products share a key string, the later one wins.
        catalog.products().values().forEach(p -> byKey.put(p.key().value(), p));

        List<ScoreBreakdown> out = new ArrayList<>();
        for (Participant p : match.participants()) {
            long balance = match.economy().balanceOf(p.id()).amount();
            long liquidation = 0;

            // Contenido de cada contenedor de inventario + entrada y salida de las máquinas.
            for (ContainerKind kind : ContainerKind.values()) {
                for (Map.Entry<ProductKey, Integer> e :
                        match.inventory().container(p.id(), kind).snapshot().entrySet()) {
                    liquidation = Math.addExact(liquidation,
                            value(prices, e.getKey(), e.getValue()));
                }
            }
            // Machine input and output buffers are valued the same way, each at the base price of
            // its own product.
            for (Machine m : match.production().machines(p.id())) {
                liquidation = Math.addExact(liquidation,
                        value(prices, m.def().input(), m.input()));
                liquidation = Math.addExact(liquidation,
                        value(prices, m.def().output(), m.output()));
            }

            // Ventas brutas de productos transformados + última transacción de entrada.
            long processedSales = 0;
            // Stays 0 when the player has no positive transaction, which makes that player the
            // earliest in the final tie-break.
            long lastIncome = 0;
            for (Transaction t : match.ledger().of(p.id())) {
                if (t.signedAmount() > 0) {
                    // This is overwritten on each positive transaction, so it keeps the last one
                    // in ledger iteration order.
                    lastIncome = t.atMillis();
                }
                // Only sales whose reason names a processed product count. Unknown reasons and raw
                // products are skipped.
                if (t.type() == TransactionType.SELL) {
                    ProductDef sold = byKey.get(t.reason());
                    if (sold != null && sold.processed()) {
                        processedSales = Math.addExact(processedSales, t.signedAmount());
                    }
                }
            }

            out.add(new ScoreBreakdown(p.id(), p.status(), balance, liquidation,
                    match.contracts().completedBy(p.id()), processedSales, lastIncome,
                    Math.addExact(balance, liquidation)));
        }
        out.sort(ORDER);
        // Returns an unmodifiable copy of the sorted list.
        return List.copyOf(out);
    }

    /** Ranking por equipos; vacío si el modo no tiene equipos. */
    public static List<TeamScore> rankTeams(MatchContext match) {
        return rankTeams(match, rank(match));
    }

    /** Variante reutilizando un ranking ya calculado. */
    public static List<TeamScore> rankTeams(MatchContext match, List<ScoreBreakdown> individual) {
        // Modes without teams get an empty list, even when there are players.
        if (!match.mode().hasTeams()) {
            return List.of();
        }
        Map<TeamId, List<ScoreBreakdown>> byTeam = new HashMap<>();
        // Every team gets a list up front, so byTeam.get never returns null below.
        for (TeamId t : TeamId.values()) {
            byTeam.put(t, new ArrayList<>());
        }
        for (ScoreBreakdown s : individual) {
            // Players with no team are dropped. Members keep the individual ranking order.
            match.teamOf(s.player()).ifPresent(t -> byTeam.get(t).add(s));
        }
        List<TeamScore> out = new ArrayList<>();
        for (TeamId t : TeamId.values()) {
            List<ScoreBreakdown> members = byTeam.get(t);
            // Teams with no members are left out of the result.
            if (members.isEmpty()) {
                continue;
            }
            long total = 0;
            int contracts = 0;
            long processed = 0;
            for (ScoreBreakdown s : members) {
                // Forfeited members stay in the members list but add nothing to the team totals.
                if (s.status() != ParticipantStatus.FORFEITED) {
                    total = Math.addExact(total, s.total());
                    contracts += s.contractsCompleted();
                    processed = Math.addExact(processed, s.processedSalesGross());
                }
            }
            out.add(new TeamScore(t, total, contracts, processed, members));
        }
        // Teams are sorted by total, then contracts, then processed sales, all descending. There
        // is no last-income key here; the final tie-break is enum order, so RED precedes BLUE.
        out.sort(Comparator.comparingLong(TeamScore::total).reversed()
                .thenComparing(TeamScore::contractsCompleted, Comparator.reverseOrder())
                .thenComparing(TeamScore::processedSalesGross, Comparator.reverseOrder())
                .thenComparing(t -> t.team().ordinal()));
        return List.copyOf(out);
    }
}
