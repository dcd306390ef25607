/*
 * Hosts a scrollable news feed with a search bar and a floating game button and banner, inflated
 * from include_layout_news. create() must run before onShow() or setupScrollListener(): it looks
 * up the child views, builds the ContentFeedAdapter and sends taps to the IOnNewsLayoutListener.
 * Each onShow() makes a weighted random choice, from a stored rate, between the adapter's Taboola
 * widget and the regular feed. It reloads the regular feed when that feed is empty or older than
 * ten minutes. Once the adapter reports a finished load, one scroll listener is added; it hides or
 * shows the floating views and pages in more items near the end.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebViewCompat;

import com.welrovan.smart.android.news.adapter.ContentFeedAdapter;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.news.model.Document;
import com.cyratra.android.TBLPublisherInfo;
import com.cyratra.android.Taboola;

import java.util.Random;

public class NewsLayout extends FrameLayout {
    private RecyclerView mRecyclerView;
    private ContentFeedAdapter mAdapter;
    private FloatingActionButton btnFab;
    private FloatingActionImage imgBanner;
    /**
     * Copied from the listener in create(). While it is true, onShow() never enables the Taboola
     * widget.
     */
    private boolean isProInstalled = false;

    /**
     * How many items may remain past the last visible one before loadMore() is requested. With 30
     * items loaded, loading starts once position 28 is visible, because 30 <= 28 + 2.
     */
    private int visibleThreshold = 2;
    private int lastVisibleItem, totalItemCount;
    /**
     * Keeps repeated onLoadFinished calls from adding more than one scroll listener. create()
     * resets it.
     */
    private boolean scrollSet = false;

    /**
     * Static and independent of any instance, so it only registers publisher info with the Taboola
     * SDK.
     */
    public static void initTaboola(){
        TBLPublisherInfo publisherInfo = new TBLPublisherInfo("cmmlauncher-app-android-sdkstandard");
        Taboola.init(publisherInfo);
    }

    public NewsLayout(@NonNull Context context) {
        this(context, null);
    }

    public NewsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NewsLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.include_layout_news, this);
    }

    /**
     * True when the adapter already holds items or the network is up. This needs create() to have
     * run, since mAdapter is assigned there.
     */
    public boolean canOpenNews() {
        return mAdapter.getCount() > 0 || MobiTechApiServiceImpl.isNetworkAvailable(getContext());
    }

    /**
     * Any exception from the provider lookup counts as no WebView. When there is no WebView,
     * onShow() never picks the Taboola widget.
     */
    private boolean hasWebview() {
        try {
            return  (WebViewCompat.getCurrentWebViewPackage(getContext()) != null);
        } catch(Exception e){
            return  false;
        }
    }

    /**
     * Call once after inflation and before onShow(). It resets scrollSet so that the adapter built
     * here can attach its scroll listener.
     */
    public void create(final Activity activity, final IOnNewsLayoutListener listener) {
        scrollSet = false;
        isProInstalled = listener.isProInstalled();
        btnFab = findViewById(R.id.fab_to_game);
        imgBanner = findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);
        btnFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSwithToGameClicked();
            }
        });

        TextView searchBar = findViewById(R.id.mt_searchbar);
        searchBar.setTextColor(0xFF595959);
        searchBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSearchClicked();
            }
        });

        mRecyclerView = findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // A null item is sent to onSearchSetting() instead of opening an article. onLoadFinished
        // is what attaches the scroll listener, so paging starts only after a first load.
        mAdapter = new ContentFeedAdapter(activity, isProInstalled, new ContentFeedAdapter.OnIDocumentClickListener() {
            @Override
            public void onItemClick(Document item) {
                if(item==null){
                    listener.onSearchSetting();
                    return;
                }
                FullNewsActivity.openNews(activity, item);
            }

            @Override
            public void onLoadFinished() {
                setupScrollListener(linearLayoutManager);
            }
        });
        mAdapter.setProInstalled(isProInstalled);
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Returns early when create() has not run yet.
     */
    public void onShow(){
        if(mAdapter==null) return;
        if(mRecyclerView==null) return;

        // Reads a rate from private preferences, with a default of 6. r.nextInt(10) yields 0 to 9,
        // so a rate of 6 picks the widget on 7 of 10 draws (0 to 6). A rate of 9 or more always
        // picks it, given a WebView, a network and no pro install. A rate of 0 or less never does.
        int randomRate = getContext().getSharedPreferences("GameZop", Context.MODE_PRIVATE).getInt("feed", 6);
        Random r = new Random();
        boolean useTaboola = (hasWebview() && randomRate > 0) && MobiTechApiServiceImpl.isNetworkAvailable(getContext()) && (r.nextInt(10) <= randomRate) && !isProInstalled;
        mAdapter.showTaboola(useTaboola && !isProInstalled);
        // The plain feed reloads when it is empty or stale by more than 600000 ms, unless a load
        // is already running. Otherwise, and always when the widget is chosen, the list scrolls
        // back to the top. Posting queues that scroll on the view's message queue.
        if (!useTaboola && (mAdapter.getCount() <= 0 || System.currentTimeMillis() - mAdapter.getTime() > 10 * DateUtils.MINUTE_IN_MILLIS)) {
            if(!mAdapter.isLoading()) mAdapter.reload();
        } else {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    mRecyclerView.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Called from the adapter's onLoadFinished. It adds at most one listener for each create().
     */
    public void setupScrollListener(final LinearLayoutManager linearLayoutManager) {
        if(mRecyclerView==null || scrollSet) return;
        scrollSet = true;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // While the widget shows and the list cannot scroll further toward the end during
                // a downward scroll (dy > 0), scrolling is handed to the widget.
                if(mAdapter.isShowingTaboola()) {
                    if(!recyclerView.canScrollVertically(1) && dy>0){
                        mAdapter.enableWidgetScrolling(true);
                    }
                }

                super.onScrolled(recyclerView, dx, dy);

                // In widget mode the floating views show only while position 0 is the first
                // visible item. Paging is skipped in this mode.
                if(mAdapter.isShowingTaboola()){
                    if (linearLayoutManager.findFirstVisibleItemPosition() > 0) {
                        btnFab.hide(true);
                        imgBanner.hide(true);
                    } else {
                        btnFab.show(true);
                        imgBanner.show(true);
                    }

                    return;
                }

                // Paging stops while a load is running or once the adapter holds 72 items.
                if(mAdapter.isLoading() || mAdapter.getCount() >= 72) return;

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // In feed mode the floating views hide only from first visible position 2 on. The
                // widget branch already hides them from position 1.
                if(linearLayoutManager.findFirstVisibleItemPosition() > 1){
                    imgBanner.hide(true);
                    btnFab.hide(true);
                } else {
                    btnFab.show(true);
                    imgBanner.show(true);
                }
                if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    mAdapter.loadMore();
                }
            }
        });
    }

    /**
     * Does nothing if create() has not run.
     */
    public void destroy(){
        if(mAdapter!=null)mAdapter.removeOnScrollListener();
    }
}
