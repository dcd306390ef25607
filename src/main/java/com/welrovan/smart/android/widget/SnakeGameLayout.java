/*
 * Runs a snake game on a 16-by-16 board that onDraw paints over a square view, with a TextView at
 * the top for status text. A main-thread Handler posts mTick every 150 ms while the state is
 * RUNNING and the page is shown. Each tick calls step, which moves the snake, grows it on food,
 * ends the game on a wall or body hit and saves a new best score. Touches queue a turn or start
 * play. onShow, onHide, onResume and destroy tie the loop to whether the page is visible, and
 * initView loads the best score, the colours and a fresh board.
 */
package com.welrovan.smart.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.settings.AppSettings;

import java.util.LinkedList;
import java.util.Random;

/**
 * The left page's game: a snake on a square board. A tap starts it, a swipe turns it, food makes
 * it grow and the walls or its own body end it. It runs only while the page is shown.
 */
public class SnakeGameLayout extends FrameLayout {

    /**
     * Side of the board in cells; the view is square, so each cell is getWidth()/16 pixels on each
     * side.
     */
    static final int CELLS = 16;
    static final long TICK = 150;

    enum State {READY, RUNNING, PAUSED, OVER}

    /**
     * Head first, tail last: step adds at the front and removes from the back.
     */
    final LinkedList<Point> mSnake = new LinkedList<>();
    Point mFood;
    State mState = State.READY;
    int mScore;
    private int mBest;
    /**
     * mDx/mDy is the direction of the last move, and mNextDx/mNextDy is the one queued by swipes.
     * Only the last accepted swipe before a tick takes effect.
     */
    private int mDx = 1, mDy = 0, mNextDx = 1, mNextDy = 0;
    private boolean mShown;
    private float mDownX, mDownY;
    private final Random mRandom = new Random();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mBoardPaint = new Paint();
    private final Paint mSnakePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFoodPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mStatus;
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            step();
            // The tick reposts itself only while the game is running and the page is shown, so
            // game over, pause or hiding ends the loop with no further call.
            if (mState == State.RUNNING && mShown) mHandler.postDelayed(this, TICK);
        }
    };

    public SnakeGameLayout(Context context) {
        this(context, null);
    }

    public SnakeGameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default; without this line the board would never be painted.
        setWillNotDraw(false);
        mStatus = new TextView(context);
        mStatus.setGravity(Gravity.CENTER);
        mStatus.setTextSize(16);
        addView(mStatus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public void initView(Launcher launcher) {
        mBest = AppSettings.get().getInt("_snake_best", 0);
        resetColor(launcher);
        reset();
        showStatus();
    }

    public void resetColor(Launcher launcher) {
        mBoardPaint.setColor(0xFF1B2631);
        mSnakePaint.setColor(0xFF2AC2B0);
        mFoodPaint.setColor(0xFFFEA10D);
        mStatus.setTextColor(0xFFFFFFFF);
        invalidate();
    }

    public int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no resource by that name.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public void onShow() {
        mShown = true;
        // After onHide the state is PAUSED rather than RUNNING, so a paused game waits for a tap
        // instead of restarting here.
        if (mState == State.RUNNING) run();
    }

    public void onHide() {
        mShown = false;
        if (mState == State.RUNNING) mState = State.PAUSED;
        // Removing the pending tick stops any move from happening while the page is off screen.
        mHandler.removeCallbacks(mTick);
        showStatus();
    }

    public void onResume() {
        // Marks the page shown and redraws, but does not restart the tick.
        mShown = true;
        showStatus();
        invalidate();
    }

    public void destroy() {
        mShown = false;
        mHandler.removeCallbacks(mTick);
    }

    private void reset() {
        mSnake.clear();
        // Adding (2,8), (3,8) and (4,8) each at the front leaves the head at (4,8) and the tail at
        // (2,8), heading right.
        for (int i = 0; i < 3; i++) mSnake.addFirst(new Point(2 + i, CELLS / 2));
        mDx = mNextDx = 1;
        mDy = mNextDy = 0;
        mScore = 0;
        placeFood();
    }

    private void placeFood() {
        do {
            // Point compares by coordinates, so contains rejects any cell already under the snake.
            mFood = new Point(mRandom.nextInt(CELLS), mRandom.nextInt(CELLS));
        } while (mSnake.contains(mFood));
    }

    private void run() {
        mState = State.RUNNING;
        showStatus();
        // Removing first ensures only one tick is queued, even if run is called while a tick is
        // still pending.
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK);
    }

    void step() {
        if (mState != State.RUNNING) return;
        mDx = mNextDx;
        mDy = mNextDy;
        Point head = new Point(mSnake.getFirst().x + mDx, mSnake.getFirst().y + mDy);
        boolean eats = head.equals(mFood);
        // The tail leaves before the collision check, so the head may move into the cell the tail
        // is leaving. When the snake eats, the tail stays and the snake grows by one.
        Point tail = eats ? null : mSnake.removeLast();
        if (head.x < 0 || head.y < 0 || head.x >= CELLS || head.y >= CELLS || mSnake.contains(head)) {
            // On a crash the tail is put back, so the drawn snake is the one from before the move.
            if (tail != null) mSnake.addLast(tail);
            mState = State.OVER;
            if (mScore > mBest) {
                mBest = mScore;
                AppSettings.get().setInt("_snake_best", mBest);
            }
        } else {
            mSnake.addFirst(head);
            if (eats) {
                mScore++;
                placeFood();
            }
        }
        showStatus();
        invalidate();
    }

    /**
     * A reverse is checked against the last move made, not against the queued direction.
     */
    private void turn(int dx, int dy) {
        // no turning back onto itself
        if (dx == -mDx && dy == -mDy) return;
        mNextDx = dx;
        mNextDy = dy;
    }

    private void showStatus() {
        Context c = getContext();
        switch (mState) {
            case READY: mStatus.setText(R.string.snake_tap_to_start); break;
            case PAUSED: mStatus.setText(R.string.snake_paused); break;
            case OVER: mStatus.setText(c.getString(R.string.snake_game_over, mScore)); break;
            // The default branch is the RUNNING state, and it shows both the score and the best
            // score.
            default: mStatus.setText(c.getString(R.string.snake_score, mScore, mBest));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            // swipes on the board steer the snake, not the page
            getParent().requestDisallowInterceptTouchEvent(mState == State.RUNNING);
            return true;
        }
        // Moves and other actions are consumed but ignored; only the finger lift decides what
        // happens.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        float dx = event.getX() - mDownX, dy = event.getY() - mDownY;
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // A tap moves less than touch slop on both axes. From READY or OVER it first builds a
        // fresh board, and from any state other than running, including PAUSED, it starts the
        // loop.
        if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
            if (mState == State.READY || mState == State.OVER) reset();
            if (mState != State.RUNNING) run();
        } else if (mState == State.RUNNING) {
            // The longer axis decides the turn: a swipe of dx -80 and dy 30 turns left, and equal
            // lengths turn vertically.
            if (Math.abs(dx) > Math.abs(dy)) turn(dx > 0 ? 1 : -1, 0);
            else turn(0, dy > 0 ? 1 : -1);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced to equal the width, so the board stays square whatever height the
        // parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A cell's size is a float, so a width of 1080 px gives 67.5 px per cell.
        float cell = (float) getWidth() / CELLS;
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBoardPaint);
        if (mFood != null) {
            canvas.drawCircle((mFood.x + 0.5f) * cell, (mFood.y + 0.5f) * cell, cell * 0.4f, mFoodPaint);
        }
        for (Point p : mSnake) {
            // Each segment is inset by 1 px on every side, so neighbouring segments show a gap.
            canvas.drawRect(p.x * cell + 1, p.y * cell + 1, (p.x + 1) * cell - 1, (p.y + 1) * cell - 1, mSnakePaint);
        }
    }
}
