/*
 * Fills a RecyclerView with news Documents fetched through MobiTechApiServiceImpl. Around them it
 * adds an optional header row, a full loading row or a trailing loading-more row, an empty row
 * with a reload button, and a Taboola unit row. reload() and loadMore() set the loading flag,
 * notify the list and append results to the shared items list in their callbacks. getItemCount,
 * getItemViewType and getPosition all read the same flags (loading, showHeader, showTaboola) and
 * the item count, so they must be changed together. Clicks and load completion go to an
 * OnIDocumentClickListener, and the Taboola widget created in onCreateViewHolder is kept so
 * enableWidgetScrolling can change its scrolling later.
 */
package com.welrovan.smart.android.news.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.R;
import com.welrovan.smart.android.news.TrendingLayout;
import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.news.api.ResponseCallback;
import com.welrovan.smart.android.news.model.Document;
import com.cyratra.android.TBLClassicUnit;
import com.cyratra.android.Taboola;
import com.cyratra.android.listeners.TBLClassicListener;
import com.cyratra.android.utils.TBLSdkDetailsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContentFeedAdapter extends RecyclerView.Adapter<ContentFeedAdapter.BaseHolder> {
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder. Any code not
     * matched there, _TYPE_EMPTY included, gets the empty row with its reload button.
     */
    private static int _TYPE_HEADER = 1;
    private static int _TYPE_CONTENT_FIRST = 2;
    private static int _TYPE_CONTENT = 3;
    private static int _TYPE_LOADING = 4;
    private static int _TYPE_LOADING_MORE = 5;
    private static int _TYPE_CONTENT_FIRST_AD = 7;
    private static int _TYPE_CONTENT_AD = 8;
    private static int _TYPE_EMPTY = 0;
    private static int _TYPE_HEADER_TABOOLA = 6;
    private final LayoutInflater mInflater;
    private Activity context;
    private boolean isProInstalled;

    /**
     * When true, getItemCount collapses the list to two rows, the header and the Taboola unit,
     * whatever items holds.
     */
    private boolean showTaboola = false;
    /**
     * Picks the organic endpoint over mixed content in reload and loadMore, keeps showTaboola
     * false, and is passed inverted to the header.
     */
    private boolean proInstalled = false;

    /**
     * Read by the position and binding code. reload clears it, and both request callbacks append
     * to it.
     */
    public List<Document> items = new ArrayList<>();
    private boolean loading = false;

    private OnIDocumentClickListener mClickListener;
    private String categories = "";
    private boolean showHeader = false;

    /**
     * Wall-clock millis of the last successful reload; it stays 0 until one succeeds.
     */
    private long lastNewsFeedTime = 0;

    public ContentFeedAdapter(Activity context, boolean isProInstalled, OnIDocumentClickListener clickListener) {
        this.context = context;
        this.isProInstalled = isProInstalled;
        mInflater = LayoutInflater.from(context);
        mClickListener = clickListener;
    }

    // global opts
    private boolean mEnableWidgetScroll;
    // global tb view
    private TBLClassicUnit mGlobalTaboolaView;

    public boolean isEnableWidgetScroll() {
        return mEnableWidgetScroll;
    }

    /**
     * The flag is stored so TaboolaHolders built later read it in their constructor, and it is
     * applied at once to the widget kept from the last Taboola row, if there is one. The progress
     * bar is shown only when enabling.
     */
    public void enableWidgetScrolling(boolean enable) {
        mEnableWidgetScroll = enable;
        if (mGlobalTaboolaView != null) {
            if (enable) {
                mGlobalTaboolaView.showProgressBar();
            }
            mGlobalTaboolaView.setInterceptScroll(enable);
            mGlobalTaboolaView.setScrollEnabled(enable);
        }
    }

    public void setProInstalled(boolean value) {
        proInstalled = value;
    }

    public boolean isShowingTaboola() {
        return showTaboola;
    }

    public void showTaboola(final boolean value) {
        // Returns at once when the requested value equals the stored one. The stored value is
        // forced false while proInstalled is set.
        if(showTaboola==value) return;
        showTaboola = value && !proInstalled;
        // Clearing loading matters because getItemCount tests "loading with no items" before
        // showTaboola, so a pending load would otherwise hold the count at 1 and hide the Taboola
        // row.
        if (value) {
            showHeader = true;
            loading = false;
        }
        notifyDataSetChanged();
        // Covers reload's error path: with no documents, processResult never ran, so the listener
        // hears onLoadFinished from here instead.
        if (getCount() == 0) {
            mClickListener.onLoadFinished();
        }
    }

    public long getTime() {
        return lastNewsFeedTime;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Clearing items and setting loading before the request makes the next layout show the single
     * full-screen loading row. The request uses the current categories on the organic or mixed
     * endpoint, chosen by proInstalled.
     */
    public void reload() {

        items.clear();
        loading = true;
        notifyDataSetChanged();

        ResponseCallback<List<Document>> cb = new ResponseCallback<List<Document>>() {
            @Override
            public void processResult(List<Document> result) {
                // Items were cleared above, so these results make up the whole feed. Only this
                // path stamps lastNewsFeedTime.
                items.addAll(result);
                loading = false;
                showHeader = true;
                notifyDataSetChanged();
                lastNewsFeedTime = System.currentTimeMillis();
                mClickListener.onLoadFinished();
            }

            @Override
            public void processError() {
                // The header is enabled on failure too. Without pro, showTaboola(true) swaps the
                // feed for the Taboola row and notifies by itself. With pro, only a refresh
                // happens, which with no items shows the header and the empty row with the reload
                // button.
                loading = false;
                showHeader = true;
                Log.e("CONTENT", "processError");
                if (proInstalled) {
                    notifyDataSetChanged();
                }
                else {
                    showTaboola(true);
                }
            }
        };
        if (proInstalled) {
            MobiTechApiServiceImpl.get().getOrganicContent(categories, cb);
        }
        else {
            MobiTechApiServiceImpl.get().getMixedContent(categories, cb);
        }

    }

    /**
     * Unlike reload, this keeps the current items and appends the new results after them, while a
     * loading-more row trails the list. Neither callback touches showHeader, the timestamp or the
     * listener.
     */
    public void loadMore() {

        loading = true;
        notifyDataSetChanged();

        ResponseCallback<List<Document>> cb = new ResponseCallback<List<Document>>() {
            @Override
            public void processResult(List<Document> result) {
                items.addAll(result);
                loading = false;
                notifyDataSetChanged();
            }

            @Override
            public void processError() {
                loading = false;
                notifyDataSetChanged();
            }
        };
        if (proInstalled) {
            MobiTechApiServiceImpl.get().getOrganicContent(categories, cb);
        }
        else {
            MobiTechApiServiceImpl.get().getMixedContent(categories, cb);
        }

    }

    @Override
    public int getItemCount() {
        // Worked case: 3 items, header shown, loading → 5 rows: header at 0, documents at 1–3 and
        // the loading-more row at 4 (n + 1). With no items, the header and empty rows give 2.
        int n = items.size();
        if (loading && n == 0) return 1;
        if (showTaboola) return 2;
        if (n == 0) {
            return showHeader ? 2 : 1;
        } else {
            if (showHeader) {
                if (loading) {
                    return n + 2;
                }
                return n + 1;
            }
            if (loading) {
                return n + 1;
            }
            return n;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in the same order as in getItemCount: a full loading row first, then
        // header at 0, then the Taboola row at 1.
        if (loading && items.size() == 0) {
            return _TYPE_LOADING;
        }

        if(position==0 && showHeader) return _TYPE_HEADER;
        if(position==1 && showTaboola) return _TYPE_HEADER_TABOOLA;

        int n = items.size();
        if (n == 0) {
            return _TYPE_EMPTY;
        }

        // The loading-more row is the last row: at n + 1 when the header takes position 0,
        // otherwise at n.
        if (loading) {
            if (showHeader && n + 1 == position) {
                return _TYPE_LOADING_MORE;
            }
            if (!showHeader && n == position) {
                return _TYPE_LOADING_MORE;
            }
        }

        // The first document row picks a larger layout. adType equal to 1 selects the plain
        // variant; any other value selects the _AD variant. The same rule applies to later rows
        // below.
        if(showHeader?position==1:position==0) {
            Document item = items.get(0);
            if (item.adType!=1) {
                return _TYPE_CONTENT_FIRST_AD;
            } else {
                return _TYPE_CONTENT_FIRST;
            }
        }

        // Positions that map past the list fall back to the first document, so the lookup cannot
        // throw here.
        int pos = getPosition(position);
        if(pos>=items.size()) pos = 0;
        Document doc = items.get(pos);

        if (doc.adType!=1) {
            return _TYPE_CONTENT_AD;
        } else {
            return _TYPE_CONTENT;
        }
    }

    /**
     * Converts an adapter position to an items index by stepping over the header. Example with 3
     * items and a header: position 2 → index 1, position 3 → 2, position 0 stays 0. Position 4,
     * the loading-more row, stays 4 and is clamped to 0 by the callers.
     */
    public int getPosition(int position) {
        if(!showHeader) return position;
        int n = items.size();
        if(loading && n==0) return 0;
        // n >= position limits the shift to rows that hold a document.
        return position>0 && n>=position?position-1:position;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseHolder holder, int position) {
        // FirstNewsHolderAd and FirstNewsHolder subclass these two holders, so they are caught by
        // these branches and bound the same way. Loading, empty and Taboola rows get no binding
        // here.
        if (holder instanceof ContentFeedHolderAd) {
            int pos = getPosition(position);
            if(pos>=items.size()) pos = 0;
            final Document doc = items.get(pos);
            ((ContentFeedHolderAd) holder).bind(doc);
        } else if (holder instanceof ContentFeedHolder) {
            int pos = getPosition(position);
            if(pos>=items.size()) pos = 0;
            final Document doc = items.get(pos);
            ((ContentFeedHolder) holder).bind(doc);
        } else if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bind(!proInstalled);
        }
    }

    @NonNull
    @Override
    public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == _TYPE_CONTENT) {
            View view = mInflater.inflate(R.layout.holder_content_news_ct, parent, false);
            return new ContentFeedHolder(view, mClickListener);
        } else if (viewType == _TYPE_CONTENT_FIRST) {
            View view = mInflater.inflate(R.layout.holder_content_news_first_ct, parent, false);
            return new FirstNewsHolder(view, this);
        } else if (viewType == _TYPE_CONTENT_AD) {
            View view = mInflater.inflate(R.layout.holder_content_news, parent, false);
            return new ContentFeedHolderAd(view, mClickListener);
        } else if (viewType == _TYPE_CONTENT_FIRST_AD) {
            View view = mInflater.inflate(R.layout.holder_content_news_first, parent, false);
            return new FirstNewsHolderAd(view, this);
        } else if (viewType == _TYPE_HEADER) {
            View view = mInflater.inflate(R.layout.holder_content_header, parent, false);
            return new HeaderHolder(view, !proInstalled, mClickListener);
        } else if (viewType == _TYPE_LOADING) {
            View view = mInflater.inflate(R.layout.holder_content_loading, parent, false);
            return new BaseHolder(view);
        } else if (viewType == _TYPE_LOADING_MORE) {
            View view = mInflater.inflate(R.layout.holder_content_loading_more, parent, false);
            return new BaseHolder(view);
        } else if (viewType == _TYPE_HEADER_TABOOLA) {
            View view = mInflater.inflate(R.layout.holder_content_taboola, parent, false);
            TaboolaHolder taboolaHolder = new TaboolaHolder(view, this);
            removeOnScrollListener();
            mGlobalTaboolaView = taboolaHolder.mTaboolaWidget;
            return taboolaHolder;
        } else {
            View view = mInflater.inflate(R.layout.holder_content_empty, parent, false);
            return new EmptyHolder(view, this);
        }
    }

    public int getCount() {
        return items.size();
    }

    static class BaseHolder extends RecyclerView.ViewHolder {
        public BaseHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnIDocumentClickListener {
        void onItemClick(Document doc);

        void onLoadFinished();
    }

    static class HeaderHolder extends BaseHolder {
        private TrendingLayout mLayout;

        public HeaderHolder(@NonNull View itemView, boolean mPro, OnIDocumentClickListener clickListener) {
            super(itemView);
            mLayout = itemView.findViewById(R.id.trending);
            // The settings button reports onItemClick(null), so the listener must treat a null
            // document as the settings action rather than a story.
            mLayout.findViewById(R.id.btn_open_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(clickListener!=null) {
                        clickListener.onItemClick(null);
                    }
                }
            });
            // The cast requires the row's view context to be an Activity, which holds because the
            // inflater was made from the adapter's Activity.
            mLayout.create((Activity)itemView.getContext(), mPro);
        }

        /**
         * Called from onBindViewHolder with !proInstalled, so the header follows later changes to
         * setProInstalled.
         */
        public void bind(boolean isPro) {
            mLayout.update(isPro);
        }
    }

    static class EmptyHolder extends BaseHolder {

        public EmptyHolder(@NonNull View itemView, ContentFeedAdapter adapter) {
            super(itemView);
            ImageButton btnReload = itemView.findViewById(R.id.btn_reload);
            // The reload icon gets a color filter, and a tap reruns the full reload, clearing the
            // list first.
            btnReload.setColorFilter(0xFF696969, PorterDuff.Mode.SRC_ATOP);

            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.reload();
                }
            });
        }
    }

    /**
     * First-row variant of the _AD layout with a reload button. Binding is inherited from
     * ContentFeedHolderAd.
     */
    static class FirstNewsHolderAd extends ContentFeedHolderAd {

        private final ImageButton btnReload;

        public FirstNewsHolderAd(@NonNull View itemView, ContentFeedAdapter adapter) {
            super(itemView, adapter.mClickListener);
            btnReload = itemView.findViewById(R.id.btn_reload);
            btnReload.setColorFilter(0xFF696969, PorterDuff.Mode.SRC_ATOP);

            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.reload();
                }
            });
        }
    }

    /**
     * First-row variant of the plain layout, adding the same reload button as FirstNewsHolderAd.
     */
    static class FirstNewsHolder extends ContentFeedHolder {

        public FirstNewsHolder(@NonNull View itemView, ContentFeedAdapter adapter) {
            super(itemView, adapter.mClickListener);
            ImageButton btnReload = itemView.findViewById(R.id.btn_reload);
            btnReload.setColorFilter(0xFF696969, PorterDuff.Mode.SRC_ATOP);

            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapter.reload();
                }
            });
        }
    }

    /**
     * The timestamp is read as seconds and scaled to millis. The span is rounded to whole minutes,
     * so a timestamp 90 seconds before now gives a one-minute span in the device locale.
     */
    public static String getTimeAgo(long timestamp) {
        long now = new Date().getTime();
        CharSequence relativeDateTimeString = DateUtils.getRelativeTimeSpanString(timestamp * 1000,
                now, DateUtils.MINUTE_IN_MILLIS);
        if (relativeDateTimeString == null) return "";
        else return relativeDateTimeString.toString();
    }

    static class ContentFeedHolderAd extends BaseHolder {
        private final ImageView mNewsImageView;
        private final TextView mTitleTextView;
        private final TextView mPublisherTextView;
        private final TextView mPromotedTextView;
        private final OnIDocumentClickListener mClickListener;

        public ContentFeedHolderAd(@NonNull View itemView, OnIDocumentClickListener clickListener) {
            super(itemView);
            mNewsImageView = itemView.findViewById(R.id.newsImageView);
            mTitleTextView = itemView.findViewById(R.id.titleTextView);
            mPublisherTextView = itemView.findViewById(R.id.publisherTextView);
            mPromotedTextView = itemView.findViewById(R.id.promotedTextView);
            mClickListener = clickListener;
        }

        public void bind(Document item) {
            if (item == null) return;
            // The click listener is set again on each bind, so a recycled row reports the document
            // it now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onItemClick(item);
                    }
                }
            });
            // Falls back to the first thumbnail when the impression URL is null or empty. When
            // neither gives a URL, the image left from a recycled row is cleared.
            String url = item.getImpressionImageUrl();
            if ((url == null || url.isEmpty()) && item.getThumbnails() != null && !item.getThumbnails().isEmpty()) {
                url = item.getThumbnails().get(0).getUrl();
            }
            if (url != null && !url.isEmpty()) {
                // Images are loaded with the disk cache turned off, so each bind fetches the image
                // again unless Glide still holds it in memory.
                Glide.with(itemView.getContext())
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mNewsImageView);
            } else {
                Glide.with(itemView.getContext()).clear(mNewsImageView);
            }

            mPromotedTextView.setVisibility(item.isPromoted() ? View.VISIBLE : View.GONE);
            mTitleTextView.setText(item.getTitle());
            mPublisherTextView.setText(item.getAuthor());
        }
    }

    static class ContentFeedHolder extends BaseHolder {

        private final ImageView mNewsImageView;
        private final TextView mTitleTextView;
        private final TextView mDescTextView;
        private final TextView mDateTextView;
        private final TextView mPublisherTextView;
        private final TextView mPromotedTextView;
        private final OnIDocumentClickListener mClickListener;

        public ContentFeedHolder(@NonNull View itemView, OnIDocumentClickListener clickListener) {
            super(itemView);
            mNewsImageView = itemView.findViewById(R.id.newsImageView);
            mTitleTextView = itemView.findViewById(R.id.titleTextView);
            mDescTextView = itemView.findViewById(R.id.descTextView);
            mDateTextView = itemView.findViewById(R.id.dateTextView);
            mPublisherTextView = itemView.findViewById(R.id.publisherTextView);
            mPromotedTextView = itemView.findViewById(R.id.promotedTextView);
            mClickListener = clickListener;
        }

        public void bind(Document item) {
            if (item == null) return;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onItemClick(item);
                    }
                }
            });
            // The description and date views exist only in this layout; the _AD layout shows just
            // image, title, publisher and the promoted label.
            mDescTextView.setText(item.getDescription());
            // The date is written only for adType 1. For other values the date view keeps whatever
            // text it already had.
            if(item.adType==1) mDateTextView.setText(item.getPublishedTime());
            // The image URL is chosen as in ContentFeedHolderAd.bind, with the disk cache likewise
            // skipped.
            String url = item.getImpressionImageUrl();
            if ((url == null || url.isEmpty()) && item.getThumbnails() != null && !item.getThumbnails().isEmpty()) {
                url = item.getThumbnails().get(0).getUrl();
            }
            if (url != null && !url.isEmpty()) {
                Glide.with(itemView.getContext())
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mNewsImageView);
            } else {
                Glide.with(itemView.getContext()).clear(mNewsImageView);
            }
            mPromotedTextView.setVisibility(item.isPromoted() ? View.VISIBLE : View.GONE);
            mTitleTextView.setText(item.getTitle());
            mPublisherTextView.setText(item.getAuthor());
        }
    }

    public void removeOnScrollListener() {
    }

    static class TaboolaHolder extends BaseHolder {
        private final TBLClassicUnit mTaboolaWidget;

        public TaboolaHolder(@NonNull View itemView, ContentFeedAdapter parent) {
            super(itemView);
            mTaboolaWidget = itemView.findViewById(R.id.taboola_view);
            // Registers the unit on a classic page under a fixed placement name and mode, passing
            // the adapter's listener so clicks on recommendations come back to it.
            Taboola.getClassicPage(
                    "https://play.google.com/store/apps/details?id=com.welrovan.smart.android",
                    "category"
            ).addUnitToPage(
                    mTaboolaWidget,
                    "App Below Main Column Thumbnails",
                    "thumbnails-a",
                    2,
                    parent.tblClassicListener
            );
            // The widget is fixed at twice the display height, and auto-resize is turned off
            // below, so this height stays in place.
            mTaboolaWidget.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            TBLSdkDetailsHelper.getDisplayHeight(itemView.getContext()) * 2
                    )
            );
            mTaboolaWidget.setProgressBarEnabled(true);
            mTaboolaWidget.setProgressBarDuration(1f);
            mTaboolaWidget.setProgressBarColor(0xFFDE454E);
            mTaboolaWidget.setAutoResizeHeight(false);
            // The scroll flags are read from the adapter when the row is created; later changes go
            // through enableWidgetScrolling and mGlobalTaboolaView.
            mTaboolaWidget.setInterceptScroll(parent.mEnableWidgetScroll);
            mTaboolaWidget.setScrollEnabled(parent.mEnableWidgetScroll);
            HashMap<String, String> extraProperties = new HashMap<>();
            extraProperties.put("useOnlineTemplate", "true");
            mTaboolaWidget.setUnitExtraProperties(extraProperties);
            // Content is fetched only after all settings are applied, so the first render uses
            // them.
            mTaboolaWidget.fetchContent();
        }
    }

    /**
     * For an organic item, the URL opens in FullNewsActivity through the adapter's Activity and
     * the listener returns false. For any other item it returns true without acting on it.
     */
    private final TBLClassicListener tblClassicListener = new TBLClassicListener() {
        @Override
        public boolean onItemClick(String placement, String item, String itemUrl, boolean isOrganic, String json) {
            if (isOrganic) {
                FullNewsActivity.openTaboola(context, itemUrl);
                return false;
            }
            return true;
        }

        @Override
        public void onTaboolaWidgetOnTop() {
            super.onTaboolaWidgetOnTop();
        }
    };
}
