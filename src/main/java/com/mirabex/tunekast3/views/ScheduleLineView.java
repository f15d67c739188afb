package com.mirabex.tunekast3.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical timeline: each item draws two time strings left of a line, a dot on the line, and
 * wrapped activity text to the right.
 */
public class ScheduleLineView extends View {

	/** Line thickness. */
	private int mLineThickness;
	
	/** X coordinate for line. */
	private int mLineX;
	
	/** Text font size. */
	private int mTextSize;
	
	/** Base for inner offsets. */
	private int mTextOffset;
	
	/** Top and bottom length from circle to line end. */
	private int mLineEnd;
	
	/** Height of single text line. */
	private int mTextHeight;
	
	/** Text paint to draw with. */
	private TextPaint mTextPaint;
	
	/** Dot color. */
	private int mDotColor;
	
	/** Dot fill paint. */
	private Paint mDotPaint;
	
	/** Line paint. */
	private Paint mLinePaint;
	
	/** Time text paint to draw with. */
	private Paint mTimeTextPaint;
	
	/** Text font size for hours. */
	private int mTimeTextSize;
	
	/** Width of time text measured with time text paint. */
	private int mTimeTextWidth;
			
	/** Height of time block. */
	private int mTimeTextHeight;
	
	/** Dot radius, half of text height. */
	private int mDotSize;
	
	/** Half height of block which includes time and tight gap. */
	private int mItemHalfHeight;
	
	/** Schedule items. */
	private List<ScheduleItem> mData = new ArrayList<ScheduleLineView.ScheduleItem>();	
	
	
	/** Time text for size estimation */
	static private final String TIME_STRING = "00:00 PM"; 
	
	/** Modification for hours text size from whole item text size. */
	static private final double TIME_TEXT_MOD = 1.15;
	
	/** Default text size if custom attrs weren't applied */
	static private int DEFAULT_TEXT_SIZE = 12;

	
	public ScheduleLineView(Context context) {
		super(context);
		init(null, 0);
	}

	public ScheduleLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ScheduleLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		
		// Load default text size from dimensions.
		DEFAULT_TEXT_SIZE = getContext().getResources().getDimensionPixelSize(R.dimen.small_text_size);

		// Load attributes
		if ( attrs != null ) {
			final TypedArray a = getContext().obtainStyledAttributes(
					attrs, R.styleable.ScheduleLineView, defStyle, 0);
	
			// Index 0 is the first attribute of the ScheduleLineView styleable; the pixel value is
			// truncated by the cast.
			mTextSize = (int) a.getDimension(
					0,
					DEFAULT_TEXT_SIZE);
			
			// Recycle only after all attributes are read; the array cannot be used afterwards.
			a.recycle();
		}
		
		else mTextSize = DEFAULT_TEXT_SIZE;
		
		// Calculate time text size.
		mTimeTextSize = (int) Math.ceil(mTextSize * TIME_TEXT_MOD);
			
		// Set up background color. 
		setBackgroundColor(getContext().getResources().getColor(R.color.color_common_background));
		
		// Set up line thickness.
		mLineThickness = 3;
		
		// Set up a default dot color.
		mDotColor = getContext().getResources().getColor(R.color.color_main_red);
		mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDotPaint.setColor(mDotColor);
		mDotPaint.setStyle(Paint.Style.FILL);
		
		// Set up line paint.
		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(getContext().getResources().getColor(R.color.color_light_gray));
		mLinePaint.setStrokeCap(Paint.Cap.ROUND);
		mLinePaint.setStrokeWidth(mLineThickness);
		mLinePaint.setStyle(Paint.Style.STROKE);
		
		// Set up a timing (hours) text paint.
		mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimeTextPaint.setColor(getContext().getResources().getColor(R.color.color_light_gray3));
		mTimeTextPaint.setTextAlign(Paint.Align.LEFT);
		mTimeTextPaint.setTextSize(mTimeTextSize);

		// Set up a text paint.
		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(getContext().getResources().getColor(R.color.color_light_gray));
		mTextPaint.setTypeface(Typeface.SANS_SERIF);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setTextSize(mTextSize);
		
		// Get time text bounds.
		Rect timeBounds = new Rect();
		// The time column width comes from this sample string, not from the real times, so wider
		// times extend further left.
		mTimeTextPaint.getTextBounds(ScheduleLineView.TIME_STRING, 0, ScheduleLineView.TIME_STRING.length(), timeBounds);
		mTimeTextWidth = timeBounds.width();
		mTimeTextHeight = timeBounds.height();
		
		// Calculate text height.
		Rect textBounds = new Rect();
		mTextPaint.getTextBounds(ScheduleLineView.TIME_STRING, 0, ScheduleLineView.TIME_STRING.length(), textBounds);
		mTextHeight = textBounds.height();
		
		// Calculate offsets.
		mTextOffset = mTimeTextHeight * 2;
		// Every offset below derives from the time text height. Example: height 10 gives offset
		// 20, item half height 40 (a block 80 tall) and line ends of 20.
		mItemHalfHeight = mTextOffset * 4 / 2;
		mLineEnd = mTextOffset;
		mDotSize = mTextHeight / 2;
	}
		
	public void setDotColor(int color) {
		mDotPaint.setColor(color);
		updateVisuals();
	}
		
	/**
	 * Like View.resolveSize without state flags: EXACTLY takes the spec size, AT_MOST caps the
	 * desired size, and UNSPECIFIED takes the desired size.
	 */
	private int resolveSizeSimple(int desireSize, int measureSpec) {
		int resolvedSize;
		
		int measureSpecMode = MeasureSpec.getMode(measureSpec);
	    int measureSpecSize = MeasureSpec.getSize(measureSpec);
	    
	    if (measureSpecMode == MeasureSpec.EXACTLY) {
	      resolvedSize = measureSpecSize;

	    } else if (measureSpecMode == MeasureSpec.AT_MOST) {
	      resolvedSize =
	          (desireSize <= measureSpecSize) ? desireSize
	              : measureSpecSize;
	    } else {
	      resolvedSize = desireSize;
	    }
	    
	    return resolvedSize;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeHeight = 0;
		int sizeWidth = 0;
		Rect bounds = new Rect();
		
		int maxTextLineLength = 0;
		
		// Find actual maximum item text length.
		for ( int i = 0; i < mData.size(); i++ ) {
			String text = mData.get(i).getActivity();
			// Single-line width, used only to ask for enough room to avoid wrapping.
			mTextPaint.getTextBounds(text, 0, text.length(), bounds);
			if ( bounds.width() > maxTextLineLength ) maxTextLineLength = bounds.width();
		}
						
		// Calculate no text width and text margin.
		int noTextWidth = Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset + mTextOffset + Math.max(getPaddingRight(), mTextOffset);
		
		// Calculate desired width as a sum of text width and free space sizes.
		sizeWidth = resolveSizeSimple (noTextWidth + maxTextLineLength, widthMeasureSpec);
		
		// Use the same line position and text width as onSizeChanged.
		int lineX = Math.max(sizeWidth * 2 / 5,
				Math.max(getPaddingLeft(), mTextOffset) + mTimeTextWidth + mTextOffset);
		int widthForText = sizeWidth - lineX - mTextOffset - Math.max(getPaddingRight(),
				mTextOffset);
		
		int specificLinesHeight = 0;
		
		// Reflow texts and sum the height of extra lines.
		for ( int i = 0; i < mData.size(); i++ ) {			
			ScheduleItem currentItem = mData.get(i);
			// Reflowing here replaces each item's layout; onSizeChanged reflows again with the
			// final width.
			currentItem.setLinedTextWidth(widthForText, mTextPaint);
			// The first line already fits in the base block height, so only extra lines add
			// height.
			specificLinesHeight += (currentItem.getLineCount() - 1) * mTextHeight;			
		}				
		
		int heightForItems = mData.size() * mItemHalfHeight * 2;
		// Items plus extra lines, padding, and the top and bottom line stubs.
		sizeHeight =  specificLinesHeight + heightForItems + getPaddingTop() + getPaddingBottom() + mLineEnd * 2;
		sizeHeight = resolveSizeSimple(sizeHeight, heightMeasureSpec);
		
		setMeasuredDimension(sizeWidth, sizeHeight);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)	{		
		// Calculate actual line X.
		mLineX = w * 2 / 5;
		int minLineX = Math.max(getPaddingLeft(),
				mTextOffset) + mTimeTextWidth + mTextOffset; 
		if ( mLineX < minLineX ) mLineX = minLineX;
		
		// Actualize text width after changing view size.
		int actualTextWidth = w - mLineX - mTextOffset - Math.max(getPaddingRight(),
				mTextOffset);
		
		// Reflow texts in respect to actual width.
		for ( int i = 0; i < mData.size(); i++ ) {
			mData.get(i).setLinedTextWidth(actualTextWidth, mTextPaint);
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw line top block.
		int y = getPaddingTop();
		canvas.drawLine(mLineX, y, mLineX, y + mLineEnd, mLinePaint);
		y += mLineEnd;
		
		// Draw blocks.
		for ( int i = 0; i < mData.size(); i++ ) {
			// Calculate schedule item position.
			ScheduleItem item = mData.get(i);
			// y is now the item centre, where the dot is drawn.
			y += mItemHalfHeight;
			
			// Draw first hour.
			int offset = mTextOffset / 2; 
			
			// The first time's baseline is half an offset above the centre; the second starts half
			// an offset below it.
			canvas.drawText(item.getTime1(),
					mLineX - mTimeTextWidth - mTextOffset,
					y - offset,
					mTimeTextPaint);
			
			// Draw second hour.
			canvas.drawText(item.getTime2(),
					mLineX - mTimeTextWidth - mTextOffset,
					y + offset + mTimeTextHeight,
					mTimeTextPaint);
			
			// Extra text lines push the next item down and lengthen this segment of the line.
			int nextItemOffset = (item.getLineCount() -1) * mTextHeight; 
			
			// Draw text.
			canvas.save();
			// The layout origin is one text height above the centre, so the first line ends near
			// the dot.
			canvas.translate(mLineX + mTextOffset, y - mTextHeight);
			item.drawLinedText(canvas);
			canvas.restore();
			
			// Draw line.
			canvas.drawLine(mLineX, y - mItemHalfHeight, mLineX, y + mItemHalfHeight + nextItemOffset, mLinePaint);
			
			// Draw dot.
			canvas.drawCircle(mLineX, y, mDotSize, mDotPaint);
			
			// This advance must equal the per-item height summed in onMeasure.
			y += mItemHalfHeight + nextItemOffset;
		}
		
		// Draw line on bottom.
		canvas.drawLine(mLineX, y, mLineX, y + mLineEnd, mLinePaint);
	}
	
	private void updateVisuals() {		
		// Only requests layout; items are reflowed during measuring.
		requestLayout();
	}
	
	public void clearSchedule() {
		mData.clear();
		updateVisuals();
	}
	
	public void addScheduleItem(ScheduleItem item) {
		mData.add(item);
		updateVisuals();		
	}
	
	public List<ScheduleItem> getSchedule() {
		// Returns the live list; changes made through it are not followed by a layout request.
		return mData;
	}
	
	public void setSchedule(List<ScheduleItem> schedule) {
		if ( schedule != null ) {
			// The caller's list is kept by reference; null is ignored and the old list stays.
			mData = schedule;
			updateVisuals();
		}
	}
	
	public static final class ScheduleItem {
		private String mTime1;
		private String mTime2;
		private String mActivity;
		/**
		 * Null until a width is given; until then the item counts as one line and draws no text.
		 */
		private StaticLayout mLinedText;
		
		public ScheduleItem(String hoursOfDay1, String hoursOfDay2, String activity) {
			mTime1 = hoursOfDay1;
			mTime2 = hoursOfDay2;
			mActivity = activity;
			
			// Layout is built once the width is known.
			mLinedText = null;
		}
		
		public String getTime1() {
			return mTime1;
		}
		
		public String getTime2() {
			return mTime2;
		}		
		
		public String getActivity() {
			return mActivity;
		}
		
		public void setLinedTextWidth(int fitWidth, TextPaint textPaint) {
			// Rebuilt on every call: spacing multiplier 1, one extra pixel per line, font padding
			// included.
			mLinedText = new StaticLayout(mActivity, textPaint, fitWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
		}
		
		public int getLineCount() {
			int count = 1; 
			
			if ( mLinedText != null ) {
				count = mLinedText.getLineCount();
				// Empty text still counts as one line, so the item keeps its base height.
				if ( count < 1 ) count = 1;
			}
			
			return count;
		}
		
		public void drawLinedText(Canvas canvas) {
			if ( mLinedText != null ) mLinedText.draw(canvas);
		}
	}
}
