/*
 * Turns a list of amplitude samples into a filled waveform, mirrored above and below a horizontal
 * centre line, and renders it into two bitmaps of the same size in two colours. The setters for
 * size, amplitude range and samples must be called before init. init builds the two paths and then
 * paints them. Each bitmap is created and drawn only while its field is still null, so calling
 * init again leaves the existing bitmaps unchanged.
 */
package com.almefen.editor.helpers.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

public class PathToBitmapHelper {
    private Path mPath = new Path();
    private Path mPath1 = new Path();
    private final Paint mPaint = new Paint();
    private Bitmap mBitmap, mBitmapForAnimation;
    private int mMaxX, mMaxY;
    private int mMinAmpValue, mMaxAmpValue;
    private ArrayList<Integer> mYs = new ArrayList<>();

    public void setMaxX(int mMaxX) {
        this.mMaxX = mMaxX;
    }

    public void setMaxY(int mMaxY) {
        this.mMaxY = mMaxY;
    }

    public void setMinAmpValue(int mMinAmpValue) {
        this.mMinAmpValue = mMinAmpValue;
    }

    public void setMaxAmpValue(int mMaxAmpValue) {
        this.mMaxAmpValue = mMaxAmpValue;
    }

    public void setYs(ArrayList<Integer> mYs) {
        this.mYs = mYs;
    }

    public void init(int colorOne, int colorTwo) {
        createPath();
        drawPathToBitmap(colorOne, colorTwo);
    }

    private void createPath() {
        if (mMaxX <= 0 || mMaxY <= 0) {
            return;
        }

        // Each sample gets an equal slice of the width. For example, a width of 300 with 100
        // samples gives 3 px per sample.
        float incrementBy = (float) (mMaxX) / mYs.size();
        mPath = new Path();
        mPath1 = new Path();

        float currentX = 0;
        // Integer division is used here. For a height of 160 this is 80 − 10 = 70, and emptyY is
        // 10. A sample at the maximum amplitude reaches 80, the full half height, and a sample at
        // the minimum still gets a 10 px band.
        float halfWayDown = mMaxY / 2 - mMaxY / 16;

        float ampRange = mMaxAmpValue - mMinAmpValue;
        float emptyY = (float) mMaxY / 16;

        for (int ampValue = 0; ampValue < mYs.size(); ampValue++) {
            int amplitude = mYs.get(ampValue);
            float yVal = (((amplitude - mMinAmpValue) * halfWayDown) / ampRange);
            float ft = yVal + emptyY;
            currentX += incrementBy;
            mPath.lineTo(currentX, ft);
            // Both paths start at the implicit origin. The second one uses the negated y, so it
            // mirrors the first across the centre line.
            mPath1.lineTo(currentX, -ft);
        }

        // Returning to the baseline and then closing back to the origin gives each path a closed
        // outline that FILL can fill.
        mPath.lineTo(currentX, 0);
        mPath1.lineTo(currentX, 0);

        mPath.close();
        mPath1.close();
    }

    private void drawPathToBitmap(int colorOne, int colorTwo) {
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(colorOne);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0.1f);

        if (mBitmap == null && mMaxX > 0 && mMaxY > 0) {
            mBitmap = Bitmap.createBitmap(mMaxX, mMaxY, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(mBitmap);
            // After the translate, y = 0 lies at the vertical centre: mPath extends downward from
            // it and mPath1 upward.
            canvas.translate(0, ((float) mMaxY / 2));
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mPath1, mPaint);
        }

        // The second bitmap gets the same shapes, drawn with the same paint settings but in
        // colorTwo.
        mPaint.setColor(colorTwo);
        if (mBitmapForAnimation == null && mMaxX > 0 && mMaxY > 0) {
            mBitmapForAnimation = Bitmap.createBitmap(mMaxX, mMaxY, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(mBitmapForAnimation);
            canvas.translate(0, ((float) mMaxY / 2));
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mPath1, mPaint);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Bitmap getBitmapForAnimation() {
        return mBitmapForAnimation;
    }
}
