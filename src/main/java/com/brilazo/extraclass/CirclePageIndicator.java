/*
 * Draws one small circle per adapter page of a ViewPager, filling the one at mCurrentPage and
 * outlining the rest. setViewPager makes this view the pager's page-change listener and reads the
 * pager's current item. onPageSelected then moves the filled dot and redraws, and every page
 * callback is passed on to the listener given by setOnPageChangeListener. onMeasure and onDraw
 * share one geometry: circles of radius mRadius whose centres are 4 * mRadius apart.
 */
package com.brilazo.extraclass;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.View;

// The tutorial's page dots: one circle per page of the pager, the current one filled;
// it listens to the pager and hands every page event on to the listener set on it.
public class CirclePageIndicator extends View implements OnPageChangeListener {

	private ViewPager mViewPager;
	private OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mRadius;
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// The radius is 4 dp, so at density 2 it is 8 px; the outline stroke is 1 dp.
		mRadius = 4 * density;
		mPaintPage.setStyle(Paint.Style.STROKE);
		mPaintPage.setStrokeWidth(density);
		mPaintPage.setColor(0xFFBBBBBB);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(0xFFFFFFFF);
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// The pager now reports to this view, so a caller that also wants page events must
		// register through the indicator's setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	private int getCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) return 0;
		return mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Each dot is 2r wide with a 2r gap between dots, plus 2 px. At r = 8 and three pages that
		// is 48 + 32 + 2 = 82 px before padding; with no pages only the padding and 2 px remain.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(count - 1, 0) * mRadius * 2 + 2);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) return;
		float spacing = 4 * mRadius;
		float total = (count - 1) * spacing;
		// total spans the first centre to the last, so left is the first centre that places the
		// row in the middle of the padded width.
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + i * spacing;
			canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
		if (mListener != null) mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) mListener.onPageScrollStateChanged(state);
	}
}
