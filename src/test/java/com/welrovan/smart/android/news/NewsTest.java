/*
 * Robolectric tests for the news feed, its trending and search screens, and the web screen that
 * articles open in. Each test starts the stub server and the Launcher. The feed helper attaches a
 * NewsLayout to the launcher, shows it and waits on the main looper until the ContentFeedAdapter
 * has a first page. It then lays the layout out at 1080 by 1920 so that the RecyclerView binds
 * cards. Tests click cards, chips and buttons, then check the started intents, the listener calls
 * recorded in mCalls, and the adapter's items, paging and reload state.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.Screens;
import com.welrovan.smart.android.news.adapter.ContentFeedAdapter;
import com.welrovan.smart.android.utils.Hosts;
import com.welrovan.smart.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private StubServer mServer;
    private ActivityController<Launcher> mController;
    private Launcher mLauncher;
    /**
     * A one-element array, so that the anonymous listener in feed can append to it. Each callback
     * adds a word and a space, so the string records the order of the calls.
     */
    private final String[] mCalls = {""};

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start();
        mController = Screens.startApp();
        mLauncher = mController.get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Polls at most 250 times with 20 ms sleeps, about 5 seconds, idling the main looper each
     * round; the final check fails with "timed out" if the condition never held.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private NewsLayout feed(boolean pro) throws Exception {
        NewsLayout news = new NewsLayout(mLauncher);
        ((ViewGroup) mLauncher.findViewById(R.id.launcher)).addView(news);
        news.create(mLauncher, new IOnNewsLayoutListener() {
            // Returns the pro argument; proFeedIsOrganicOnly expects the feed to carry no promoted
            // items when it is true.
            public boolean isProInstalled() { return pro; }
            public void onSwithToGameClicked() { mCalls[0] += "game "; }
            public void onSearchClicked() { mCalls[0] += "search "; }
            public void onSearchSetting() { mCalls[0] += "settings "; }
        });
        // onShow starts the first load. The wait requires both items and a finished load, and
        // layout then binds the visible cards.
        news.onShow();
        RecyclerView list = news.findViewById(R.id.recyclerView);
        waitFor(() -> adapter(list).getCount() > 0 && !adapter(list).isLoading());
        layout(news);
        return news;
    }

    // The shown card of the feed's i-th document.
    private static View card(NewsLayout news, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        layout(news);
        RecyclerView list = news.findViewById(R.id.recyclerView);
        // Cards are matched by document i's title rather than by child index, because the list
        // holds only bound rows and some children have no title view; if two titles are equal, the
        // first shown match wins.
        String title = adapter(list).items.get(i).getTitle();
        for (int c = 0; c < list.getChildCount(); c++) {
            TextView shown = list.getChildAt(c).findViewById(R.id.titleTextView);
            if (shown != null && title.equals(shown.getText().toString())) return list.getChildAt(c);
        }
        throw new AssertionError("not shown: " + title);
    }

    private static ContentFeedAdapter adapter(RecyclerView list) {
        return (ContentFeedAdapter) list.getAdapter();
    }

    private static void layout(View view) {
        // Exact 1080 by 1920 specs give the view a fixed size, so the RecyclerView can lay out its
        // children.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static long promoted(ContentFeedAdapter adapter) {
        return adapter.items.stream().filter(d -> d.isPromoted()).count();
    }

    @Test
    public void feedLoadsCardsLoadsMoreOnScrollAndReloads() throws Exception {
        NewsLayout news = feed(false);
        RecyclerView list = news.findViewById(R.id.recyclerView);
        ContentFeedAdapter adapter = adapter(list);
        // The first page holds three documents, one of them promoted, and the shown text must
        // include the first title and a Promoted label.
        assertEquals(3, adapter.getCount());
        assertEquals(1, promoted(adapter));
        String text = Screens.text(news);
        assertTrue(text, text.contains(adapter.items.get(0).getTitle()) && text.contains("Promoted"));

        String first = adapter.items.get(0).getClickUrl();
        // Scrolling far down must load the next page on its own. loadMore then adds pages until
        // there are at least 72 documents, waiting for growth each round, so a call that adds
        // nothing times out.
        list.scrollBy(0, 5000);
        waitFor(() -> adapter.getCount() > 3 && !adapter.isLoading());
        while (adapter.getCount() < 72) {
            int before = adapter.getCount();
            adapter.loadMore();
            waitFor(() -> adapter.getCount() > before && !adapter.isLoading());
        }
        layout(news);
        // At the 72-document limit, a scroll to the end must not start another load.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no more pages past the limit", adapter.isLoading());

        list.scrollToPosition(0);
        // The reload button on the first card replaces the feed with a new first page of three
        // documents, whose first link must differ.
        card(news, 0).findViewById(R.id.btn_reload).performClick();
        waitFor(() -> adapter.getCount() == 3 && !adapter.isLoading());
        assertFalse(first.equals(adapter.items.get(0).getClickUrl()));

        // shown again: fresh news stays, news older than 10 minutes is loaded anew
        String shown = adapter.items.get(0).getClickUrl();
        news.onShow();
        assertFalse(adapter.isLoading());
        // Reflection sets the adapter's private lastNewsFeedTime 11 minutes back, past the
        // 10-minute bound, without waiting in real time.
        java.lang.reflect.Field time = ContentFeedAdapter.class.getDeclaredField("lastNewsFeedTime");
        time.setAccessible(true);
        time.setLong(adapter, System.currentTimeMillis() - 11 * 60 * 1000);
        news.onShow();
        waitFor(() -> adapter.getCount() == 3 && !adapter.isLoading());
        assertFalse(shown.equals(adapter.items.get(0).getClickUrl()));
    }

    @Test
    public void proFeedIsOrganicOnly() throws Exception {
        ContentFeedAdapter adapter = adapter(feed(true).findViewById(R.id.recyclerView));
        assertEquals(0, promoted(adapter));
        // With pro installed, every document must have adType 1 and a non-empty published time.
        assertTrue(adapter.items.stream().allMatch(d -> d.adType == 1 && !d.getPublishedTime().isEmpty()));
    }

    @Test
    public void cardOpensItsArticleInATabOrTheWebScreen() throws Exception {
        NewsLayout news = feed(false);
        RecyclerView list = news.findViewById(R.id.recyclerView);
        // With no Custom Tabs browser installed, a card opens FullNewsActivity with its link as
        // news_url.
        card(news, 0).performClick();
        Intent web = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(adapter(list).items.get(0).getClickUrl(), web.getStringExtra("news_url"));

        installCustomTabsBrowser();
        // Once a browser offers the service, the card sends an ACTION_VIEW for its link straight
        // to that browser's package.
        card(news, 1).performClick();
        Intent tab = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("com.example.browser", tab.getPackage());
        assertEquals(adapter(list).items.get(1).getClickUrl(), tab.getDataString());
    }

    private void installCustomTabsBrowser() {
        ComponentName activity = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(mLauncher.getPackageManager()).addActivityIfNotPresent(activity);
        // The VIEW filter for http and https makes the package a browser for web links, and the
        // service filter with ACTION_CUSTOM_TABS_CONNECTION marks it as a Custom Tabs provider;
        // the androidx browser library looks for both.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(mLauncher.getPackageManager()).addIntentFilterForActivity(activity, filter);
        ComponentName service = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        shadowOf(mLauncher.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(mLauncher.getPackageManager()).addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    @Test
    public void trendingChipOpensItsKeywordAndHeaderOpensSearchSettings() throws Exception {
        NewsLayout news = feed(false);
        TrendingLayout trending = news.findViewById(R.id.trending);
        // Waits for the trending panel to become visible before reading its first chip.
        waitFor(() -> trending.getVisibility() == View.VISIBLE);
        ViewGroup chips = trending.findViewById(R.id.flow_tag_layout);
        TextView chip = (TextView) chips.getChildAt(0);
        chip.performClick();
        Intent web = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(chip.getText().toString(), web.getStringExtra("news_title"));
        // The chip must open the web screen with the chip text as its title and a search address
        // on the stub server.
        assertTrue(web.getStringExtra("news_url").startsWith(mServer.url() + "/v1/search/"));

        trending.findViewById(R.id.btn_open_settings).performClick();
        // Each click appends one word to mCalls, so the final string shows that the settings,
        // search and game callbacks each ran once, in that order.
        assertEquals("settings ", mCalls[0]);
        news.findViewById(R.id.mt_searchbar).performClick();
        news.findViewById(R.id.fab_to_game).performClick();
        assertEquals("settings search game ", mCalls[0]);
    }

    @Test
    public void webScreenShowsTitleProgressAndGoesBackThroughHistory() {
        // The web screen gets the article address and an empty title; the title shown later comes
        // from onReceivedTitle.
        Intent intent = new Intent(mLauncher, FullNewsActivity.class).putExtra("news_url", mServer.url() + "/v1/article/1")
                .putExtra("news_title", "");
        ActivityController<FullNewsActivity> controller = Robolectric.buildActivity(FullNewsActivity.class, intent).setup();
        FullNewsActivity screen = controller.get();
        WebView web = screen.findViewById(R.id.newswebview);
        assertEquals(mServer.url() + "/v1/article/1", shadowOf(web).getLastLoadedUrl());
        // The progress and title callbacks are invoked directly on the chrome client that the
        // screen installed on its WebView.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, ((ProgressBar) screen.findViewById(R.id.progress_news)).getProgress());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Rain expected");
        assertEquals("Rain expected", screen.getActionBar().getTitle());

        shadowOf(web).setCanGoBack(true);
        // Back steps through the web history while there is one, calling goBack once without
        // finishing; with no history left, it finishes the screen.
        screen.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        shadowOf(web).setCanGoBack(false);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchScreenShowsChipsAndOpensTheResultsOfAQuery() throws Exception {
        mLauncher.onSearchClick(null);
        View search = mLauncher.findViewById(R.id.search_trending);
        waitFor(() -> search.getVisibility() == View.VISIBLE);
        assertTrue(Screens.text(search).contains("cup final"));
        EditText query = mLauncher.findViewById(R.id.search_query);
        // Opening search must show the trending searches and give the query field focus.
        assertTrue(query.hasFocus());

        query.setText("rain & cup");
        // The ampersand comes back in the results page escaped as &amp;, which shows the query was
        // encoded in the address rather than split at the &.
        mLauncher.findViewById(R.id.btn_search).performClick();
        Intent results = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, results.getAction());
        assertTrue(results.getDataString().startsWith(mServer.url()));
        // The results page is fetched from the stub server directly, so its content can be
        // checked.
        try (InputStream in = new URL(results.getDataString()).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Results for rain &amp; cup") && page.contains("Rain expected over the weekend"));
        }
        assertEquals(View.GONE, mLauncher.findViewById(R.id.search_screen).getVisibility());
        // without the stub server the query goes to the search host over HTTPS
        System.clearProperty(Hosts.PROPERTY);
        // With Hosts.PROPERTY cleared, the same search must use an https address; the property is
        // then set back to the stub server for the rest of the test.
        query.setText("rain");
        mLauncher.findViewById(R.id.btn_search).performClick();
        assertEquals("https", shadowOf(mLauncher).getNextStartedActivity().getData().getScheme());
        System.setProperty(Hosts.PROPERTY, mServer.url());

        View before = mLauncher.findViewById(R.id.search_screen);
        // With mShouldReloadSearch set, a pause and resume must make the next search open a new
        // search_screen view instead of the earlier one.
        Launcher.mShouldReloadSearch = true;
        mController.pause().resume();
        mLauncher.onSearchClick(null);
        assertNotSame(before, mLauncher.findViewById(R.id.search_screen));
    }
}
