/*
 * Draws one broadcast row on a canvas: a coloured bar whose right cap moves with the airing
 * progress, a lighter segment filling the gap behind that cap, thin bottom and right border
 * strips, and up to two lines of text. setBroadcast builds the title, subtitle, colours and
 * progress, and updateLocations turns them into rectangles and text points. updateLocations uses
 * the view size and margins from onSizeChanged, and onSizeChanged calls it too, so the layout is
 * right whichever of the two runs last. onDraw only paints the precomputed geometry. onMeasure
 * asks for a 60 dp height.
 */
package com.ralnoren.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.SeriesBroadcastsModel;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.util.TimeHelper;

public class SeriesRow extends View {
    
    /** Paints for the broadcast type colours */
    private Paint barsTypePaint;
    /**
     * Paint for the lighter middle segment; setBroadcast sets its colour.
     */
    private Paint barsTypeLightPaint;
    private Paint borderPaint;
    private TextPaint textPaint;
    private TextPaint textSmallPaint;

    /**
     * Recomputed by updateLocations and only read in onDraw.
     */
    private Rect barLeft = new Rect();
    private Rect barMiddle = new Rect();
    private Rect barRight = new Rect();

    private Rect borderBottomRect = new Rect();
    private Rect borderRightRect = new Rect();

    /**
     * Text baselines, computed together with the ellipsized strings.
     */
    private Point displayTitlePoint = new Point();
    private Point displaySubtitlePoint = new Point();
    
    /**
     * The ellipsized strings that onDraw actually draws; the broadcast fields hold the full texts.
     */
    private String displaySubtitle;
    private String displayTitle;

    /**
     * Pixel values converted from 5, 7 and 1 dp in onSizeChanged; they stay 0 until the first size
     * change.
     */
    private int horizontalSpacer;
    private int horizontalMargin;

    private int verticalMargin;
    
    private String broadcastTitle;
    private String broadcastSubtitle;
    
    /**
     * Fraction of the airtime already elapsed, clamped to 0 through 1.
     */
    private float broadcastProgress;
    
    /**
     * The view size, stored in onSizeChanged.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Read from dimension resources in every constructor, because updateLocations needs them.
     */
    private int marginMedium;
    private int marginBaseline;

    public SeriesRow(Context context) {
        super(context);

        marginMedium = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline);

    }

    public SeriesRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        marginMedium = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline);
    }

    public SeriesRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        marginMedium = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline);
    }

    /**
     * Sets the broadcast with all parameters to show.
     *
     * @param broadcast The final broadcast model we are showing
     * @param nowEpoc current time in epoc
     */
    public void setBroadcast(SeriesBroadcastsModel.Broadcast broadcast, long nowEpoc) {
        
        // With no broadcast, the row uses the colours for type 0 and blank texts, and progress 0
        // puts the right cap against the left one.
        if (broadcast == null) {
            getTypePaint().setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColor(0)));
            getTypeLightPaint().setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramProgressBackgroundColor(0)));

            broadcastTitle = "";
            broadcastSubtitle = "";
            broadcastProgress = 0;

            // Finish with new values
            displayTitle = "";
            displaySubtitle = "";

        } else {
            // Clears the texts left over from the broadcast this reused row showed before.
            broadcastTitle = "";
            broadcastSubtitle = "";

            // Both bar colours come from the program type.
            getTypePaint().setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColor(broadcast.programType)));
            getTypeLightPaint().setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramProgressBackgroundColor(broadcast.programType)));

            // First make sure we clean because of reuse of last items
            //--------------------------------------------------------------
            // · First row: Starting hour + ... + channel.name
            broadcastSubtitle = TimeHelper.format(broadcast.programStart, TimeHelper.Format.ONLY_TIME) + " - "+
                    TimeHelper.format(broadcast.programEnd, TimeHelper.Format.ONLY_TIME);
            // The subtitle is built as start time, dash, end time, the connecting word, then the
            // channel name.
            broadcastSubtitle += " "+ getResources().getString(R.string.list_rows_connecting_word) + " ";
            broadcastSubtitle += broadcast.channelName;

            //--------------------------------------------------------------
            // · Second row: programTitleEpisode.season + ... + programTitleEpisode.episodeNumber + ... + programTitleEpisode.episodesTotal
            if((broadcast.programEpisodeNumber != 0) || (broadcast.programEpisodeSeason != 0)) {

                // Example: season 2, episode 5 of 10 gives the season label 2, a comma, then the
                // episode label 5, the connector and 10. Season 0 with episode 5 and a total of 0
                // gives just the episode label and 5.
                String episodeLine = "";

                if (broadcast.programEpisodeSeason != 0){
                    episodeLine = getResources().getString(R.string.list_rows_season) + " " + Long.toString(broadcast.programEpisodeSeason);
                }
                if(broadcast.programEpisodeNumber != 0){
                    // The comma is added only when the season part is already there.
                    episodeLine += (episodeLine.length() > 0 ? ", " : "");
                    if(broadcast.programEpisodesTotal != 0) {
                        episodeLine += getResources().getString(R.string.list_rows_episode) + " "
                                + Long.toString(broadcast.programEpisodeNumber) + " "
                                + getResources().getString(R.string.list_rows_episode_connector) + " "
                                + Long.toString(broadcast.programEpisodesTotal);
                    } else {
                        episodeLine += getResources().getString(R.string.list_rows_episode) + " " + Long.toString(broadcast.programEpisodeNumber);
                    }
                }


                broadcastTitle = episodeLine;
            } else {
                // A single space is not empty, yet it trims to empty, which lets the episode title
                // check below replace it.
                broadcastTitle = " ";
            }

            // Make sure title is at least slightly visible by inverting
            if (broadcastTitle.equals("") && !broadcastSubtitle.equals("")) {
                broadcastTitle = broadcastSubtitle;
                broadcastSubtitle = " ";
            }

            // Make sure title is at least slightly visible by showing the episode name
            if (broadcastTitle.trim().isEmpty() && broadcast.programEpisodeTitle != null) {
                // With no season or episode numbers the episode title fills the title line; if
                // that title is null, the line stays a single space.
                broadcastTitle = broadcast.programEpisodeTitle;
            }

            // Finally calculate progress
            broadcastProgress = (float) (nowEpoc - broadcast.programStart)/(broadcast.programEnd - broadcast.programStart);

            // Make sure it's between 0 and 1
            broadcastProgress = Math.max(broadcastProgress, 0);
            // Together with the max above, this clamps the value. For start 1000 and end 2000, now
            // 1250 gives 0.25, now 900 gives -0.1 and becomes 0, and now 2500 gives 1.5 and
            // becomes 1.
            broadcastProgress = Math.min(broadcastProgress, 1);
        }

        // Start by updating all locations
        updateLocations();
    }
    
    /**
     * Depends on the size and margins from onSizeChanged and on the texts and progress from
     * setBroadcast; both of those call it.
     */
    private void updateLocations() {
        
        // Top colour bar on the left
        barLeft.left = marginBaseline;
        // All three bar pieces are inset by verticalMargin + marginBaseline from the top and the
        // bottom, which keeps them clear of the bottom border strip.
        barLeft.top = verticalMargin + marginBaseline;
        barLeft.right = barLeft.left + getResources().getDimensionPixelSize(R.dimen.color_bar_width);
        barLeft.bottom = cellHeight - verticalMargin - marginBaseline;

        // Top colour bar on the right
        barRight.left = (int) (broadcastProgress * (cellWidth - barLeft.right * 2)) + barLeft.right;
        // The right cap's left edge, set just above, moves across cellWidth minus twice
        // barLeft.right, starting at barLeft.right. For example, width 400, barLeft.right 10 and
        // progress 0.5 give 10 + 190 = 200.
        barRight.top = verticalMargin + marginBaseline;
        barRight.right = barRight.left + getResources().getDimensionPixelSize(R.dimen.color_bar_width);
        barRight.bottom = cellHeight - verticalMargin - marginBaseline;

        // Top colour bar in the middle
        barMiddle.left = barLeft.right;
        barMiddle.top = verticalMargin + marginBaseline;
        // The middle fills the gap between the two caps, so at progress 0 it has no width.
        barMiddle.right = barRight.left;
        barMiddle.bottom = cellHeight - verticalMargin - marginBaseline;

        // Bottom border rectangle
        borderBottomRect.left = horizontalMargin;
        // A strip verticalMargin tall along the bottom, inset horizontalMargin on each side.
        borderBottomRect.top = cellHeight - verticalMargin;
        borderBottomRect.right = cellWidth - horizontalMargin;
        borderBottomRect.bottom = cellHeight;

        // Vertical rectangle
        borderRightRect.left = cellWidth - horizontalMargin - verticalMargin;
        // A strip verticalMargin wide and as tall as the row, ending horizontalMargin in from the
        // right edge.
        borderRightRect.top = 0;
        borderRightRect.right = cellWidth - horizontalMargin;
        borderRightRect.bottom = cellHeight;
        
        // Calculate how much content we have to display so we can center it
        // in a grid
        boolean hasTitle = broadcastTitle != null && broadcastTitle.length() > 0;
        boolean hasSubtitle = broadcastSubtitle != null && broadcastSubtitle.length() > 0;

        // The height is split into one more slot than there are text lines. With height 90 and
        // both lines, each slot is 30: the title centres on 30 and the subtitle on 60. With only a
        // title, the slot is 45.
        int rowsHeight = cellHeight / ((hasTitle ? 1 : 0) + (hasSubtitle ? 1 : 0) + 1);

        // Both lines start horizontalSpacer + marginMedium from the left and get cut with an
        // ellipsis so that horizontalSpacer stays free on the right.
        int displayTextFromLeft = horizontalSpacer + marginMedium;
        
        if (hasTitle) {

            displayTitle = TextUtils.ellipsize(broadcastTitle, getTextPaint(),
                    cellWidth - displayTextFromLeft - horizontalSpacer, TextUtils.TruncateAt.END).toString();
            displayTitlePoint.x = displayTextFromLeft;
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
            // the slot line.
            displayTitlePoint.y = (int) (rowsHeight - (getTextPaint().descent() + getTextPaint().ascent()) / 2f);

            // The subtitle then lands on the second slot line.
            rowsHeight = rowsHeight * 2;
        }
        
        if (hasSubtitle) {
            displaySubtitle =
                    TextUtils.ellipsize(broadcastSubtitle, getTextPaint(),
                            cellWidth - displayTextFromLeft - horizontalSpacer, TextUtils.TruncateAt.END).toString();
            displaySubtitlePoint.x = displayTextFromLeft;
            // The subtitle is centred with the small paint's metrics, because that is the paint
            // onDraw uses for it.
            displaySubtitlePoint.y = (int) (rowsHeight - (getTextSmallPaint().descent() + getTextSmallPaint().ascent()) / 2f);

        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bars go down first, then borders, then text on top of them.
        canvas.drawRect(barLeft, getTypePaint());
        canvas.drawRect(barMiddle, getTypeLightPaint());
        canvas.drawRect(barRight, getTypePaint());

        canvas.drawRect(borderBottomRect, getBorderPaint());
        canvas.drawRect(borderRightRect, getBorderPaint());

        // Empty strings are skipped, so a cleared row draws only the bars and borders.
        boolean hasTitle = displayTitle != null && displayTitle.length() > 0;
        boolean hasSubtitle = displaySubtitle != null && displaySubtitle.length() > 0;

        if (hasTitle) {
            canvas.drawText(displayTitle, displayTitlePoint.x, displayTitlePoint.y, getTextPaint());
        }

        if (hasSubtitle) {
            canvas.drawText(displaySubtitle, displaySubtitlePoint.x, displaySubtitlePoint.y, getTextSmallPaint());
        }
        
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stores the new size and recomputes the layout, because all geometry depends on it.
        cellWidth = w;
        cellHeight = h;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts dp to pixels; at density 2 this gives 10, 14 and 2 px.
        horizontalSpacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
        horizontalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, metrics);
        verticalMargin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);

        updateLocations();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The width comes straight from the spec size; only the height is chosen here.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int height;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int heightWanted = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
        
        // EXACTLY takes the parent's height, AT_MOST caps it at 60 dp, and UNSPECIFIED gives 60
        // dp. At density 3 that is 180 px, so AT_MOST 150 yields 150.
        if (heightMode == MeasureSpec.EXACTLY) {
        height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
        height = Math.min(heightWanted, heightSize);
        } else {
        height = heightWanted;
        } 

        // Replaces the dimensions that super.onMeasure set.
        setMeasuredDimension(widthSize, height);
    }
    
    /**
     * Created on first use: regular weight in the medium text colour, used to draw the subtitle.
     */
    private TextPaint getTextSmallPaint() {
        if (textSmallPaint == null) {
            textSmallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textSmallPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_medium));

            int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_medium);

            textSmallPaint.setTextSize(textSize);
            textSmallPaint.setStyle(Paint.Style.FILL);
            textSmallPaint.setTextAlign(Paint.Align.LEFT);
        }
        
        return textSmallPaint;
    }
    
    /**
     * Created on first use: bold in the dark text colour, used to draw the title and to ellipsize
     * both lines.
     */
    private TextPaint getTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_dark));

            int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_medium);
            
            textPaint.setTextSize(textSize);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.LEFT);
        }
        
        return textPaint;
    }

    // Creates the type paint on first use
    private Paint getTypePaint() {
        if (barsTypePaint == null) {
            barsTypePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        return barsTypePaint;
    }

    /**
     * Created on first use with no colour of its own; setBroadcast assigns the colour for each
     * broadcast.
     */
    private Paint getTypeLightPaint() {
        if (barsTypeLightPaint == null) {
            barsTypeLightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        return barsTypeLightPaint;
    }

    /**
     * Unlike the bar paints, the border colour is fixed once, when the paint is created.
     */
    private Paint getBorderPaint() {
        if (borderPaint == null) {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.bg_content));
        }
        return borderPaint;
    }

}
