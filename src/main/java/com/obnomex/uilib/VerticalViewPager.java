/*
 * Turns a horizontal ViewPager into a vertical one. Each touch event's X and Y are swapped, scaled
 * to the view size, before the base class sees it, so vertical drags look like horizontal ones.
 * The page transformer cancels the horizontal slide and moves pages vertically instead.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager
{
    public VerticalViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        setPageTransformer(true, new FadeSlidePageTransformer());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
     }

    private MotionEvent swapEventAxes(MotionEvent ev)
    {
        // view dimensions
        float width = getWidth();
        float height = getHeight();

        // swap X and Y
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
            boolean result = super.onInterceptTouchEvent(swapEventAxes(ev));
            // The event is swapped back because the same MotionEvent object goes on to child views
            // after interception is checked.
            swapEventAxes(ev);
            return result;
     }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The event is not swapped back, since onTouchEvent is the last consumer of the event
        // here.
        return super.onTouchEvent(swapEventAxes(ev));
    }

    private int offset = 0;


    private class FadeSlidePageTransformer implements PageTransformer
    {
        @Override
        public void transformPage(View page, float position)
        {
            // Pages more than one page away from the current one are hidden.
            if (position < -1f || position > 1f)
            {
                page.setAlpha(0f);
            }
            else
            {
                page.setAlpha(1f);
                // The translationX cancels the pager's horizontal offset, and the translationY
                // places the page one page height per unit of position.
                page .setTranslationX(page.getWidth() * -position);
                page .setTranslationY(position * page.getHeight());
            }
        }
    }
}
