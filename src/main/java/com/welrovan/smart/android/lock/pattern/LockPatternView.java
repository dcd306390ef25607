/*
 * Records a pattern drawn across a 3x3 grid of dots and draws it. Touch events go through hit,
 * which maps a point to a cell only near a dot's centre, and add, which appends new cells in order
 * and fills in a skipped middle cell. When the finger lifts, the listener gets a copy of the
 * cells. onDraw paints the dots, the lines between chosen cells and, while drawing, a line from
 * the last cell to the finger. clearPattern and setWrong change only what is shown, and the next
 * touch starts afresh.
 */
package com.welrovan.smart.android.lock.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3x3 grid the pattern is drawn on. A finger lifted after touching at least one cell reports
 * the cells in drawing order.
 */
public class LockPatternView extends View {

    public static class Cell {
        /**
         * Only these nine instances exist, so Cell.of returns the same object for the same
         * position, and list lookups work by identity.
         */
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            // Row and column must each be 0..2; anything else throws
            // ArrayIndexOutOfBoundsException.
            return sCells[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }

    public interface OnPatternListener {
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in drawing order, each at most once.
     */
    private final List<Cell> mPattern = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener mListener;
    private boolean mWrong = false;
    private boolean mDrawing = false;
    /**
     * The last touch point, used for the trailing line to the finger.
     */
    private float mX, mY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void clearPattern() {
        mPattern.clear();
        mWrong = false;
        mDrawing = false;
        invalidate();
    }

    // Shows the drawn cells in red until the next touch.
    public void setWrong() {
        mWrong = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The view is made square, using the smaller measured side for both.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    private float center(int index, int size) {
        // Gives the centre of the index-th third: for size 600, indexes 0, 1 and 2 give 100, 300
        // and 500.
        return size * (index * 2 + 1) / 6f;
    }

    private boolean hasCell(Cell cell) {
        return mPattern.contains(cell);
    }

    // The cell under the point, when the point is within a third of a cell from its centre.
    private Cell hit(float x, float y) {
        // Splits the position into thirds: x 450 on width 600 gives 2.25, truncated to column 2.
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        // Points past the view's edges give no cell here or fail the distance test below.
        if (row < 0 || row > 2 || column < 0 || column > 2) return null;
        float dx = x - center(column, getWidth());
        float dy = y - center(row, getHeight());
        // The hit radius is a ninth of the width, a third of a cell, which is about 66.7 px for
        // width 600.
        float r = getWidth() / 9f;
        return dx * dx + dy * dy <= r * r ? Cell.of(row, column) : null;
    }

    private void add(Cell cell) {
        if (cell == null || hasCell(cell)) return;
        // The first cell has no earlier cell, so there is nothing to fill in.
        if (!mPattern.isEmpty()) {
            // A straight stroke over a cell between two others takes it in too.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dr = cell.getRow() - last.getRow();
            int dc = cell.getColumn() - last.getColumn();
            // When both steps are even, a cell sits exactly between the two: (0,0) to (2,2) adds
            // (1,1), (0,0) to (0,2) adds (0,1), and a step of (1,2) adds nothing.
            if (dr % 2 == 0 && dc % 2 == 0) {
                Cell middle = Cell.of(last.getRow() + dr / 2, last.getColumn() + dc / 2);
                // A middle cell that is already used is not added twice; the stroke just passes
                // over it.
                if (!hasCell(middle)) mPattern.add(middle);
            }
        }
        mPattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mX = event.getX();
        mY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a fresh pattern and clears the wrong state.
                clearPattern();
                mDrawing = true;
                add(hit(mX, mY));
                break;
            case MotionEvent.ACTION_MOVE:
                add(hit(mX, mY));
                break;
            case MotionEvent.ACTION_UP:
                mDrawing = false;
                // A lift that touched no cell reports nothing. The listener gets a copy, so later
                // touches cannot change the list it holds.
                if (!mPattern.isEmpty() && mListener != null) {
                    mListener.onPatternDetected(new ArrayList<>(mPattern));
                }
                break;
            // A cancelled gesture drops the pattern without reporting it.
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                break;
        }
        invalidate();
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Chosen dots and lines turn red after setWrong and use the normal accent colour
        // otherwise.
        int color = mWrong ? Color.RED : Color.rgb(0x4F, 0xC3, 0xF7);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                boolean on = hasCell(Cell.of(i, j));
                mPaint.setColor(on ? color : Color.WHITE);
                // Chosen dots are drawn larger, with radius w/18 against w/30: 33.3 px against 20
                // px at width 600.
                canvas.drawCircle(center(j, w), center(i, h), w / (on ? 18f : 30f), mPaint);
            }
        }
        mPaint.setColor(color);
        // The stroke width is a sixtieth of the view's width, and the round cap set in the
        // constructor rounds the line ends.
        mPaint.setStrokeWidth(w / 60f);
        // Starts at 1 so that each line joins a cell to the one before it.
        for (int i = 1; i < mPattern.size(); i++) {
            Cell a = mPattern.get(i - 1), b = mPattern.get(i);
            canvas.drawLine(center(a.getColumn(), w), center(a.getRow(), h),
                    center(b.getColumn(), w), center(b.getRow(), h), mPaint);
        }
        // While the finger is down, a line follows it from the last chosen cell.
        if (mDrawing && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(center(last.getColumn(), w), center(last.getRow(), h), mX, mY, mPaint);
        }
    }
}
