package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A stand-in written in this project for the alphabetsindexfastscrollrecycler library, which no
 * registry serves: a RecyclerView that draws an index bar at its right edge from its adapter's
 * SectionIndexer sections and, on a touch on the bar, scrolls the row of
 * getPositionForSection(touched section) to the top. It holds only what the app calls: the
 * layout constructor and three setters.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int indexBarColor = Color.BLACK;
    private int indexBarTextColor = Color.WHITE;
    private boolean indexBarStroke = true;

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndexBarTextColor(int colorRes) {
        indexBarTextColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexBarColor(int colorRes) {
        indexBarColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndexBarStrokeVisibility(boolean shown) {
        indexBarStroke = shown;
        invalidate();
    }

    private RectF bar() {
        float dp = getResources().getDisplayMetrics().density;
        return new RectF(getWidth() - 24 * dp, 4 * dp, getWidth() - 4 * dp, getHeight() - 4 * dp);
    }

    private Object[] sections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : new Object[0];
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections.length == 0) return;
        RectF bar = bar();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(indexBarColor);
        canvas.drawRect(bar, paint);
        paint.setColor(indexBarTextColor);
        if (indexBarStroke) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(bar, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        float rowHeight = bar.height() / sections.length;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(rowHeight, 12 * getResources().getDisplayMetrics().scaledDensity));
        for (int i = 0; i < sections.length; i++) {
            float baseline = bar.top + rowHeight * i + rowHeight / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), bar.centerX(), baseline, paint);
        }
    }

    /** The section under the touch, or -1 when the touch is off the bar. */
    private int sectionAt(MotionEvent e) {
        Object[] sections = sections();
        RectF bar = bar();
        if (sections.length == 0 || !bar.contains(e.getX(), e.getY())) return -1;
        return Math.min((int) ((e.getY() - bar.top) / bar.height() * sections.length), sections.length - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A touch on the bar is the bar's, not the row's under it.
        return sectionAt(e) >= 0 || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int section = sectionAt(e);
        if (section < 0) return super.onTouchEvent(e);
        int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        return true;
    }
}
