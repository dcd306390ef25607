/*
 * Shows trending keywords as colored, rounded tags in a FlowLayout, inflated from
 * include_layout_search_trending. create() must run first: it finds the FlowLayout, clears the
 * cached list and leaves the view hidden. update() then fetches keywords through
 * MobiTechApiServiceImpl and caches a non-empty result together with its arrival time. Both
 * callbacks rebuild the tags through setupUi(), which hides the view when nothing is cached, sorts
 * by score and cycles a fixed palette from a random start. Tapping a tag opens its keyword in
 * FullNewsActivity when the network is up.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.welrovan.smart.android.news.api.MobiTechApiServiceImpl;
import com.welrovan.smart.android.news.api.ResponseCallback;
import com.welrovan.smart.android.news.model.Trending;
import com.welrovan.smart.android.theme.widget.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class SearchTrendingLayout extends FrameLayout {
    private FlowLayout mFlowLayout;
    /**
     * Holds the last non-empty keyword list. getSearch() hands out this same list object, so
     * callers also see later replacements and the sort done in setupUi().
     */
    private List<Trending> contentResult = new ArrayList<>();
    /**
     * Arrival time in ms of the last non-empty response. While it is 0 the throttle in update()
     * cannot apply, because the list is still empty.
     */
    private long time = 0;

    /**
     * Orders by score, highest first, and puts the shorter keyword first on equal scores. For
     * example, "ab" and "abcd" with the same score compare as 2 - 4 = -2, so "ab" comes first.
     */
    public static Comparator<Trending> comparator = new Comparator<Trending>() {
        @Override
        public int compare(Trending o1, Trending o2) {
            int r = Double.compare(o2.getScore(), o1.getScore());
            if (r == 0) return o1.getKeyword().length() - o2.getKeyword().length();
            return r;
        }
    };

    /**
     * Ignores a null activity or a null keyword.
     */
    public static  void onItemClicked(final Activity activity, final Trending trending){
        if (activity == null || trending == null) return;
        FullNewsActivity.openKeyword(activity, trending);
    }
    /**
     * Returns true for every long press, with or without a keyword attached, so the press is
     * consumed.
     */
    private View.OnLongClickListener mKeywordLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getTag() == null) return true;
            final Trending trending = (Trending) v.getTag();

            return true;
        }
    };
    /**
     * Ignores taps on views with no Trending tag and taps made while offline. The cast needs the
     * layout to have been inflated with an Activity context.
     */
    private View.OnClickListener mKeywordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) return;
            if(!MobiTechApiServiceImpl.isNetworkAvailable(getContext())){
                return;
            }
            FullNewsActivity.openKeyword((Activity) SearchTrendingLayout.this.getContext(), (Trending) v.getTag());
        }
    };
    public SearchTrendingLayout(@NonNull Context context) {
        this(context, null);
    }

    public SearchTrendingLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchTrendingLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SearchTrendingLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.include_layout_search_trending, this);
    }

    public List<Trending> getSearch(){
        return contentResult;
    }

    /**
     * Must come before update(), because setupUi() uses the mFlowLayout found here.
     */
    public void create(final Activity activity) {
        setVisibility(View.GONE);

        mFlowLayout = findViewById(R.id.flow_tag_layout);
        contentResult.clear();
    }

    public void update(boolean force){
        // Unless forced, skips the fetch for 5 minutes (300000 ms) after the last non-empty
        // response, as long as keywords are held.
        if(!force && System.currentTimeMillis() - time < 5 * DateUtils.MINUTE_IN_MILLIS && contentResult.size()>0) {
            return;
        }

        MobiTechApiServiceImpl.get().getTrendingKeywords(new ResponseCallback<List<Trending>>() {
            @Override
            public void processResult(List<Trending> list) {
                // A null or empty result keeps the previous keywords and time. The old tags are
                // rebuilt, and throttling still counts from the older response.
                if(list!=null && list.size()>0) {
                    contentResult.clear();
                    contentResult.addAll(list);
                    time = System.currentTimeMillis();
                }
                setupUi();
            }

            @Override
            public void processError() {
                // On error the cached keywords, if any, are shown again. With none cached, the
                // view is hidden.
                setupUi();
            }
        });
    }

    /**
     * Eight opaque ARGB fill colors for the tags.
     */
    private static int[] colors = new int[]{0xFFEC4800, 0xFFFEA10D, 0xFF4E9AE6, 0xFFEA5050, 0xFF2AC2B0, 0xFF01B723, 0xFF7C59C9, 0xFFF2579F};
    private void setupUi() {
        if (contentResult.size() == 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        mFlowLayout.removeAllViews();

        Collections.sort(contentResult, comparator);
        int c = colors.length;
        Random r = new Random();
        // A random start rotates the palette. With a start of 6 and three keywords, count % 8
        // gives colors 6, 7 and 0.
        int count = r.nextInt(c);
        for (Trending t : contentResult) {
            int color = colors[(count) % c];
            addTag(t, color);
            count++;
        }

        // Runs after every tag is added, so the FlowLayout works on the complete set.
        mFlowLayout.specifyLines(2);
        mFlowLayout.relayoutToCompressAndAlign();
    }

    /**
     * Converts dp to px, rounding half up. At density 2.75, 30 dp gives (int)(82.5 + 0.5) = 83.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Each tag is 30 dp tall and as wide as its text, with 5 dp side margins and 8 dp side
     * padding. The Trending is stored as the view tag so the click listeners can read it.
     */
    private void   addTag(Trending t, int color) {
        int height = dip2px(getContext(), 30);
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        int margin = dip2px(getContext(), 5);
        int padding = dip2px(getContext(), 8);
        layoutParams.setMargins(margin, 0, margin, 0);

        TextView tag = new TextView(getContext());
        tag.setPadding(padding, 0, padding, 0);
        tag.setTextColor(Color.WHITE);
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tag.setText(t.getKeyword());
        tag.setGravity(Gravity.CENTER_VERTICAL);
        tag.setLines(1);
        tag.setTag(t);
        tag.setBackground(generateBackgroundWithShadow(getContext(), color, 8));

        mFlowLayout.addView(tag, layoutParams);
        tag.setOnClickListener(mKeywordClick);
        tag.setOnLongClickListener(mKeywordLongClick);
    }

    /**
     * RoundRectShape takes an x and a y radius for each of the four corners, hence eight equal
     * values of radius dp. The returned drawable is a LayerDrawable with the filled shape as its
     * only layer.
     */
    public static Drawable generateBackgroundWithShadow(Context context,
                                                        int fillColor, int radius) {

        float[] outerRadius = new float[] { dip2px(context, radius),
                dip2px(context, radius),
                dip2px(context, radius),
                dip2px(context, radius),
                dip2px(context, radius),
                dip2px(context, radius),
                dip2px(context, radius),
                dip2px(context, radius) };

        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setShadowLayer(
                dip2px(context, radius), 0, 0, 0);

        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.getPaint().setColor(fillColor);

        shapeDrawable.setShape(new RoundRectShape(outerRadius, null, null));
        return new LayerDrawable(new Drawable[]{ shapeDrawable});
    }
}
