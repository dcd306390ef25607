/*
 * Shows trending keywords as colored, rounded tags in a FlowLayout, inflated from
 * include_layout_trending. create() hides the view, clears the list and starts a fetch at once,
 * accepting any non-null result. update() refetches at most once a minute while keywords are held
 * and keeps the old list when a response is empty. Both paths rebuild the tags through setupUi(),
 * sorted by score and colored from a rotating palette. Any fetch error hides the view.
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

public class TrendingLayout extends FrameLayout {
    private FlowLayout mFlowLayout;
    /**
     * Holds the keywords currently shown. create() clears it before fetching, and both callbacks
     * replace it.
     */
    private List<Trending> contentResult = new ArrayList<>();
    /**
     * Time in ms of the last stored response. create() stamps it even for an empty list, while
     * update() stamps it only for a non-empty one.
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
     * Ignores taps on views with no Trending tag and taps made while offline. The cast needs an
     * Activity context.
     */
    private View.OnClickListener mKeywordClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() == null) return;
            if(!MobiTechApiServiceImpl.isNetworkAvailable(getContext())){
                return;
            }
            FullNewsActivity.openKeyword((Activity) TrendingLayout.this.getContext(), (Trending) v.getTag());
        }
    };
    public TrendingLayout(@NonNull Context context) {
        this(context, null);
    }

    public TrendingLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendingLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TrendingLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.include_layout_trending, this);
    }

    /**
     * The view stays hidden until setupUi() finds at least one keyword. mFlowLayout must be set
     * here before any callback reaches setupUi().
     */
    public void create(final Activity activity, boolean needuptodate) {
        setVisibility(View.GONE);

        mFlowLayout = findViewById(R.id.flow_tag_layout);
        contentResult.clear();

        MobiTechApiServiceImpl.get().getTrendingKeywords(new ResponseCallback<List<Trending>>() {
            @Override
            public void processResult(List<Trending> list) {
                // Any non-null response replaces the list and stamps the time, even an empty one.
                // update() then refetches because the list is still empty.
                if(list!=null) {
                    contentResult.clear();
                    contentResult.addAll(list);
                    time = System.currentTimeMillis();
                }
                setupUi();
            }

            @Override
            public void processError() {
                // The list was cleared above, so an error leaves the view hidden with nothing
                // cached.
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Skips the fetch within 60000 ms of the last stamp while keywords are held. For example, 45 s
     * after a fetch of 12 keywords it returns at once, but an empty list always refetches.
     */
    public void update(boolean needuptodate){
        if(System.currentTimeMillis() - time < DateUtils.MINUTE_IN_MILLIS && contentResult.size()>0) {
            return;
        }

        MobiTechApiServiceImpl.get().getTrendingKeywords(new ResponseCallback<List<Trending>>() {
            @Override
            public void processResult(List<Trending> list) {
                // Unlike create(), a null or empty result keeps the previous keywords and time,
                // and those keywords are shown again.
                if(list!=null && list.size()>0) {
                    contentResult.clear();
                    contentResult.addAll(list);
                    time = System.currentTimeMillis();
                }
                setupUi();
            }

            @Override
            public void processError() {
                // Errors hide the view even while cached keywords remain. The next successful
                // response shows it again.
                setVisibility(View.GONE);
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
        // A random start rotates the palette. With a start of 7 and two keywords, count % 8 gives
        // colors 7 and 0.
        int count = r.nextInt(c);
        for (Trending t : contentResult) {
            int color = colors[(count) % c];
            addTag(t, color);
            count++;
        }

        mFlowLayout.specifyLines(2);
        mFlowLayout.relayoutToCompressAndAlign();
    }

    /**
     * Converts dp to px, rounding half up. At density 1.5, 5 dp gives (int)(7.5 + 0.5) = 8.
     */
    static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Each tag is 30 dp tall and as wide as its text, with 5 dp side margins and 8 dp side
     * padding. The Trending stored as the view tag feeds the click listeners.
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
     * values of radius dp. The filled shape is returned as the only layer of a LayerDrawable.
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
