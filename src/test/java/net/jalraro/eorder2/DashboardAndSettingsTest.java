package net.jalraro.eorder2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.etsy.android.grid.StaggeredGridView;

import net.jalraro.eorder2.activity.ConfigurationsActivity;
import net.jalraro.eorder2.activity.LanguagePickActivity;
import net.jalraro.eorder2.activity.MenuActivity;
import net.jalraro.eorder2.activity.SettingsActivity;
import net.jalraro.eorder2.activity.ShowCaseActivity;
import net.jalraro.eorder2.activity.StartActivity;
import net.jalraro.eorder2.activity.TeamDetailsActivity;
import net.jalraro.eorder2.ui.widget.CheckBoxImageTitle;
import net.jalraro.eorder2.ui.widget.MultiPiesChartView;
import net.jalraro.eorder2.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dashboard, configurations, language and teams, agent credit and the tour. */
public class DashboardAndSettingsTest extends AppTestCase {

    @Test
    public void dashboardShowsTheSyncedTurnover() throws Exception {
        server.createAccount("dash@shop.test", PASSWORD, "Shop");
        putTurnover("dash@shop.test", 0, 120.5, 100);
        putTurnover("dash@shop.test", -3, 50, 40);
        final MenuActivity menu = openMenu("dash@shop.test");
        clickDrawerButton(menu, 1);

        final StaggeredGridView grid = (StaggeredGridView) menu.findViewById(R.id.gv_dashboard);
        waitFor("the dashboard tiles", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
            }
        });
        TextView today = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_turnover_today);
        // The stand-in's settings show turnover without VAT.
        assertEquals(Utils.getInstance().formatPrice(new BigDecimal("100")), today.getText().toString());
    }

    @Test
    public void dashboardShowsTurnoverOfTwoChannelsInPies() throws Exception {
        server.createAccount("channels@shop.test", PASSWORD, "Shop");
        putTurnover("channels@shop.test", "eorder", 0, 120.5, 100);
        putTurnover("channels@shop.test", "shop", 0, 60, 50);
        MenuActivity menu = openMenu("channels@shop.test");
        clickDrawerButton(menu, 1);
        View tile = assertPiesOfTwoChannels(menu, null);

        // A finished sync builds the tile again.
        menu.findViewById(R.id.aiv_sync_btn).performClick();
        assertNotNull(runSync());
        assertPiesOfTwoChannels(menu, tile);
    }

    /** Waits for a pie tile other than the given one: pies for today, week and month, a legend entry per channel. */
    private View assertPiesOfTwoChannels(MenuActivity menu, final View previous) throws Exception {
        final StaggeredGridView grid = (StaggeredGridView) menu.findViewById(R.id.gv_dashboard);
        waitFor("the pie tile", new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 2
                        && grid.getAdapter().getView(0, null, grid) instanceof MultiPiesChartView
                        && grid.getAdapter().getView(0, null, grid) != previous;
            }
        });
        View tile = grid.getAdapter().getView(0, null, grid);
        ViewGroup rows = (ViewGroup) tile.findViewById(R.id.ll_container);
        int pies = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            pies += row.getChildCount();
        }
        assertEquals(3, pies);
        assertEquals(app.getString(R.string.turnover), ((TextView) tile.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, ((ViewGroup) tile.findViewById(R.id.fl_legent_container)).getChildCount());
        return tile;
    }

    @Test
    public void configurationsToggleMilesAndTurnoverWithVat() throws Exception {
        ConfigurationsActivity configurations = openConfigurations("conf@shop.test");
        ListView list = (ListView) configurations.findViewById(R.id.lv_configurations);
        CheckBoxImageTitle miles = (CheckBoxImageTitle) list.getAdapter().getView(0, null, list);
        CheckBoxImageTitle vat = (CheckBoxImageTitle) list.getAdapter().getView(2, null, list);
        boolean vatBefore = vat.isChecked();

        miles.findViewById(R.id.fl_check_box_main).performClick();
        vat.findViewById(R.id.fl_check_box_main).performClick();

        assertTrue(app.getConfigurationPreferences().isDistanceUnitsIsMiles());
        assertEquals(!vatBefore, app.getConfigurationPreferences().isShowUserTurnoverWithVat());
    }

    @Test
    public void pickedLanguageIsStoredAndTheMenuRestarts() throws Exception {
        Intent next = logInWithSampleData("lang@shop.test");
        ActivityController<MenuActivity> menuController = Robolectric.buildActivity(MenuActivity.class, next).setup();
        MenuActivity menu = menuController.get();
        menu.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult settingsStart = shadowOf(menu).getNextStartedActivityForResult();
        menuController.pause();

        ConfigurationsActivity configurations = Robolectric.buildActivity(ConfigurationsActivity.class).setup().get();
        ListView list = (ListView) configurations.findViewById(R.id.lv_configurations);
        list.getAdapter().getView(1, null, list).findViewById(R.id.fl_check_box_main).performClick();
        ShadowActivity.IntentForResult pickStart = shadowOf(configurations).getNextStartedActivityForResult();
        assertEquals(LanguagePickActivity.class.getName(), pickStart.intent.getComponent().getClassName());
        assertEquals(4624, pickStart.requestCode);

        LanguagePickActivity pick = Robolectric.buildActivity(LanguagePickActivity.class, pickStart.intent).setup().get();
        ListView languages = (ListView) pick.findViewById(R.id.lv_languages);
        android.view.View lithuanian = null;
        for (int i = 0; i < languages.getAdapter().getCount() && lithuanian == null; i++) {
            android.view.View row = languages.getAdapter().getView(i, null, languages);
            if ("lt".equals(row.getTag(R.id.TAG_ID))) {
                lithuanian = row;
            }
        }
        assertNotNull(lithuanian);
        lithuanian.performClick();
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("lt", app.getConfigurationPreferences().getLanguageCode());

        shadowOf(menu).receiveResult(settingsStart.intent, Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
        Intent restart = shadowOf(menu).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), restart.getComponent().getClassName());
        // The restarted menu reads its drawer from the Lithuanian strings.
        MenuActivity restarted = Robolectric.buildActivity(MenuActivity.class, restart).setup().get();
        assertNotNull(findView(restarted.findViewById(R.id.ll_drawer_buttons_container),
                v -> v instanceof TextView && "KLIENTAI".equals(((TextView) v).getText().toString())));
    }

    @Test
    public void teamsOpenFromTheSettingsMenu() throws Exception {
        server.createAccount("teams@shop.test", PASSWORD, "Shop");
        Map<String, Object> team = new LinkedHashMap<>();
        team.put("teamid", "TM1");
        team.put("name", "North team");
        team.put("description", "Shops in the north");
        team.put("userids", java.util.Collections.singletonList(String.valueOf(server.userOf("teams@shop.test").get("id"))));
        server.put("teams@shop.test", "teams", team);
        SettingsActivity settings = openSettings("teams@shop.test");
        shadowOf(settings).clickMenuItem(R.id.open_teams);
        Intent teamsIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TeamDetailsActivity.class.getName(), teamsIntent.getComponent().getClassName());

        final TeamDetailsActivity teams = Robolectric.buildActivity(TeamDetailsActivity.class, teamsIntent).setup().get();
        assertEquals(1, count("teams"));
        final ListView list = findListView(teams);
        waitFor("the teams", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });
        assertEquals("North team", list.getAdapter().getItem(0));
    }

    @Test
    public void agentCreditOpensTheSettingsUrl() throws Exception {
        server.createAccount("credit@shop.test", PASSWORD, "Shop");
        server.accountOf("credit@shop.test").settings.put("enableagentcreditwindow", 1);
        MenuActivity menu = openMenu("credit@shop.test");
        clickDrawerButton(menu, 8);

        WebView webView = (WebView) menu.findViewById(R.id.web_agent_credit);
        assertEquals(server.baseUrl() + "agentcredit", shadowOf(webView).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "agentcredit", app.getSettings().getAgentCreditUrl());
    }

    @Test
    public void tourOpensFromTheDrawerFooterAndTheLoginScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.showcase).performClick();
        assertEquals(ShowCaseActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        MenuActivity menu = openMenu("tour@shop.test");
        menu.findViewById(R.id.showcase).performClick();
        Intent tour = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowCaseActivity.class.getName(), tour.getComponent().getClassName());

        ShowCaseActivity showCase = Robolectric.buildActivity(ShowCaseActivity.class, tour).setup().get();
        ViewPager pager = (ViewPager) showCase.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView title = (TextView) pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.tv_title);
        assertFalse(title.getText().toString().isEmpty());
    }

    /** Logs in (a new account with sample data unless the test made one) and opens the menu. */
    private MenuActivity openMenu(String email) throws Exception {
        Intent next = server.accountOf(email) == null ? logInWithSampleData(email) : logIn(email, PASSWORD);
        return Robolectric.buildActivity(MenuActivity.class, next).setup().get();
    }

    private SettingsActivity openSettings(String email) throws Exception {
        MenuActivity menu = openMenu(email);
        menu.findViewById(R.id.settings).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private ConfigurationsActivity openConfigurations(String email) throws Exception {
        SettingsActivity settings = openSettings(email);
        shadowOf(settings).clickMenuItem(R.id.open_advanced_configurations);
        Intent next = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(ConfigurationsActivity.class, next).setup().get();
    }

    /** Stores a turnover of the given day (0 = today) in the stand-in's userturnover list. */
    private static void putTurnover(String email, int daysFromToday, double withVat, double withoutVat) {
        putTurnover(email, "eorder", daysFromToday, withVat, withoutVat);
    }

    private static void putTurnover(String email, String channelId, int daysFromToday, double withVat, double withoutVat) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        Map<String, Object> turnover = new LinkedHashMap<>();
        turnover.put("divisionid", "D1");
        turnover.put("channelid", channelId);
        turnover.put("date", format.format(day.getTime()));
        turnover.put("turnover", withVat);
        turnover.put("turnoverwithoutvat", withoutVat);
        turnover.put("updated", System.currentTimeMillis());
        server.put(email, "userturnover", turnover);
    }

    private static ListView findListView(Activity activity) {
        android.view.ViewGroup container = (android.view.ViewGroup) activity.findViewById(R.id.fragment_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof ListView && container.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
                return (ListView) container.getChildAt(i);
            }
        }
        throw new AssertionError("no list");
    }
}
