package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Game;
import app.game.CityFacility;
import app.game.CityZone;
import app.game.Plot;
import map.Building2;
import net.pelratra.android.magazine_enL.StartRunner;
import ralrarex.android.ui.IApplication;

/**
 * Jobs 33-37 of notes/jobs.md §2 (the town), played by keys in the field's town view of a new
 * game. The town opens in the game's second year: the field starts the event "Town Council"
 * (events.txt row 4), whose showing sets flag 4; LEFT on the field then shows the town (state 1),
 * CONFIRM its business view (state 3), and DOWN, CONFIRM its 10 by 4 grid (state 4).
 */
@RunWith(RobolectricTestRunner.class)
public class TownJobsTest {

    private final StartRunner device = new StartRunner();
    private Game game;

    @Before
    public void field() throws Exception {
        device.start();
        device.newGame();
        game = Game.getInstance();
    }

    @After
    public void finish() throws Exception {
        device.finish();
    }

    /**
     * The second year comes (its fifth month); the field starts the council's event: its new
     * building and its pictures are seen.
     */
    private void openTown() throws Exception {
        game.record.ints[1] = 4;
        game.record.ints[0] = 1;
        // its pictures over the building that it unlocks (38): two pages, each taking CONFIRM once shown
        assertTrue(device.topTask(), device.runUntil("SubForm:10", 30));
        device.play("wait 1200; key CONFIRM; wait 1200; key CONFIRM; until SubForm:38 5");
        device.play("wait 1000; key CONFIRM; until GameForm 5");
        assertTrue(game.hasFlag(4));
    }

    /** Lets the days go on in the field, closing the messages they bring with CONFIRM, until done. */
    private void daysUntil(BooleanSupplier done, int seconds) throws Exception {
        for (long waited = 0; waited < seconds * 1000L && !done.getAsBoolean(); waited += 300) {
            if (device.topTask().startsWith("SubForm")) {
                device.play("key CONFIRM");
            } else {
                device.run(300);
            }
        }
        assertTrue(device.topTask(), done.getAsBoolean());
    }

    /** The town's business view (state 3): LEFT, CONFIRM. */
    private static final String TOWN = "until GameForm 5; key LEFT; key CONFIRM; read; until GameForm:3 5; ";
    /** The town's grid (state 4), its cursor on the first lot. */
    private static final String GRID = TOWN + "key DOWN; read; key CONFIRM; read; until GameForm:4 5; ";
    /** Back from the grid to the field, where the days go on. */
    private static final String BACK = "read; key SOFT2; read; key SOFT2; read; until GameForm:0 5; ";

    /** Job 33: an empty lot → 57 → 58 → Yes: the budget pays, the works start and end. */
    @Test
    public void job33AttractingAShopBuildsItOnTheLot() throws Exception {
        openTown();
        long budget = game.town.funds;
        CityFacility shop = game.cityFacilities[0];
        device.play(GRID + "key RIGHT; key RIGHT; key CONFIRM; read; until SubForm:57 5; key CONFIRM; read; until SubForm:58 5; "
                + "key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:61 5; key CONFIRM");
        assertEquals(budget - shop.baseCost, game.town.funds);
        Building2 site = game.town.slots[2];
        assertNotNull(site);
        assertEquals(shop.recordId, site.typeIndex);
        assertEquals(1, site.status);
        device.play(BACK);
        daysUntil(() -> site.status == 0, 30);
        assertEquals(site, game.town.slots[2]);
        // its monthly revenue grows with the town's rating, and above its tier's cap by half the excess
        game.town.rating = 2500;
        game.town.computeRevenue();
        long low = site.revenue;
        game.town.rating = 5000;
        game.town.computeRevenue();
        assertEquals(2 * low, site.revenue);
        game.town.rating = 100000;
        game.town.computeRevenue();
        assertTrue(site.revenue + " from " + low, site.revenue > 2 * low);
    }

    /**
     * Job 34: a shop on the grid → 60, RIGHT to the next shop, closed: the grid's cursor is on
     * that shop; 60 again, LEFT back to the first shop → Yes: the budget pays its fee and it moves
     * out. The Command key then opens the command menu.
     */
    @Test
    public void job34EvictingAShopEmptiesItsLot() throws Exception {
        openTown();
        long budget = game.town.funds;
        device.play(GRID + "key CONFIRM; read; until SubForm:60 5; key RIGHT; wait 300");
        MenuScreen shops = (MenuScreen) IApplication.getInstance().getTaskRunner().getTopTask();
        Building2 next = (Building2) game.town.facilities.elementAt(shops.itemIds[shops.selectedRow]);
        device.play("key SOFT2; read; until GameForm:4 5; wait 500");
        assertSame(next, game.town.slots[AwardScreen.selectedCell[1] * 10 + AwardScreen.selectedCell[0]]);
        Building2 site = game.town.slots[0];
        device.play("key CONFIRM; read; until SubForm:60 5; key LEFT; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:61 5; key CONFIRM");
        assertEquals(budget - site.getBuildingType().evictionFee(), game.town.funds);
        assertEquals(2, site.status);
        device.play(BACK + "key SOFT2; until SubForm:2 5");
        assertEquals("SubForm:2", device.topTask());
        device.play("key SOFT2; read; until GameForm 5");
        daysUntil(() -> game.town.slots[0] == null, 30);
    }

    /** Job 35: the business view → 62 → 63, a level up, Yes: the plan is paid and prepared, then runs. */
    @Test
    public void job35StartingABusinessPlanPaysItsLevel() throws Exception {
        openTown();
        CityZone plan = game.zones[0];
        long budget = game.town.funds;
        device.play(TOWN + "key CONFIRM; read; until SubForm:62 5; key CONFIRM; read; until SubForm:63 5; key UP");
        int cost = plan.incomeAt(2);
        device.play("key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:62 5");
        assertEquals(budget - cost, game.town.funds);
        assertEquals(2, plan.currentPeriod);
        assertEquals(2, plan.state);
        device.play("key SOFT2; " + BACK);
        daysUntil(() -> plan.state == 3, 30);
    }

    /** Job 36: 62 → 63 (the exchange) → 65 → Yes; the exchange runs and the survey (48) raises the friendship. */
    @Test
    public void job36ACulturalExchangeRaisesTheFriendship() throws Exception {
        openTown();
        CityZone exchange = game.currentZone;
        Plot town = game.plots[0];
        long budget = game.town.funds;
        device.play(TOWN + "key CONFIRM; read; until SubForm:62 5; key DOWN; key DOWN; key CONFIRM; read; until SubForm:63 5; "
                + "key CONFIRM; read; until SubForm:65 5; key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:62 5");
        assertEquals(budget - town.getMaxYield(), game.town.funds);
        assertEquals(2, exchange.state);
        assertEquals(town.recordId, exchange.lastPeriod);
        // the exchange's preparation ends, and the days run to the survey of month 3, week 2
        exchange.elapsed = exchange.subState - 1;
        game.record.ints[1] = 2;
        game.record.ints[2] = 0;
        game.record.ints[3] = 86400 - 540 * 20;
        device.play("key SOFT2; read; key SOFT2; read; key SOFT2");
        daysUntil(() -> town.growth > 0 && device.topTask().startsWith("GameForm"), 40);
        assertEquals(3, exchange.state);
    }

    /** Job 37: a neighbour town as close as can be; 62 → 63 (the merger) → 66 → Yes. */
    @Test
    public void job37AMergerStartsWithACloseNeighbour() throws Exception {
        openTown();
        Plot town = game.plots[0];
        // what a survey leaves when the friendship reaches 100: the merger can be planned
        town.growth = 100;
        game.scheduler.activate();
        long budget = game.town.funds;
        daysUntil(() -> game.eventQueue.size() == 0 && device.topTask().startsWith("GameForm"), 10);
        device.play(TOWN + "key CONFIRM; read; until SubForm:62 5");
        device.play("key DOWN; key DOWN; key DOWN; key CONFIRM; read; until SubForm:63 5; key CONFIRM; read; until SubForm:66 5; "
                + "key CONFIRM; until SubForm:1 5; key CONFIRM; read; until SubForm:62 5");
        assertEquals(budget - town.cost, game.town.funds);
        assertEquals(2, game.scheduler.state);
        assertEquals(town.recordId, game.scheduler.lastPeriod);
    }
}
