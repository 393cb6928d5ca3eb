/*
 * Turns the scroll state of a ScrollView, ListView or RecyclerView into an absolute pixel
 * distance, either already scrolled from the top or still left to the bottom. For the two list
 * types the distance is estimated by multiplying the height of one visible child by an item count,
 * so it is exact only when all rows are the same height. A null view, an unsupported type, an
 * empty list or a missing adapter gives 0. The class holds no state.
 */
package com.belmelia.soln.cnzmcq.other;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollableViewHelper {

    /**
     * This method calculates the 'absolute' scroll position of a scrollable view.
     * If fromTop == true, returns the top scroll position for the view.
     * If fromTop != true, returns the bottom scroll position for the view.
     * Note that scroll position returned is generally not equal to
     * view.getScrollY() (which is a relative value).
     */
    public int getScrollableViewScrollPosition(View scrollableView, boolean fromTop) {
        if (scrollableView == null) {
            return 0;
        }

        if (scrollableView instanceof ScrollView) {
            if (fromTop) {
                return scrollableView.getScrollY();
            } else {
                // Remaining distance is the content's bottom minus the visible bottom: a child
                // bottom of 2000, scrollY 500 and height 800 give 700.
                int childScrollBottom = ((ScrollView) scrollableView).getChildAt(0).getBottom();
                int scrollBottom = scrollableView.getScrollY() + scrollableView.getHeight();
                return childScrollBottom - scrollBottom;
            }
        } else if (scrollableView instanceof ListView) {
            ListView listView = (ListView) scrollableView;
            if (listView.getChildCount() > 0) {
                if (listView.getAdapter() == null) {
                    return 0;
                }
                if (fromTop) {
                    View topChild = listView.getChildAt(0);
                    // Rows above the first visible one, times its height, plus how far it is
                    // pushed above the top: position 3, height 100 and top -40 give 340.
                    int scrollPosition =
                            listView.getFirstVisiblePosition() * topChild.getHeight() - topChild.getTop();
                    return scrollPosition;
                } else {
                    View lastChild = listView.getChildAt(listView.getChildCount() - 1);
                    int lastScrollPosition =
                            (listView.getAdapter().getCount() - listView.getLastVisiblePosition() - 1) *
                                    lastChild.getHeight() + lastChild.getBottom();
                    return lastScrollPosition - listView.getBottom();
                }
            }
        } else if (scrollableView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) scrollableView;
            if (recyclerView.getChildCount() > 0) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                if (recyclerView.getAdapter() == null) {
                    return 0;
                }
                if (fromTop) {
                    View topChild = recyclerView.getChildAt(0);
                    // Follows the same arithmetic as the ListView case but uses decorated sizes,
                    // so item decorations count toward each row's height.
                    int scrollPosition =
                            recyclerView.getChildLayoutPosition(topChild) *
                                    lm.getDecoratedMeasuredHeight(topChild) - lm.getDecoratedTop(topChild);
                    return scrollPosition;
                } else {
                    View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                    int lastScrollPosition =
                            (recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(lastChild) - 1) *
                                    lm.getDecoratedMeasuredHeight(lastChild) + lm.getDecoratedBottom(lastChild);
                    return lastScrollPosition - recyclerView.getBottom();
                }
            }
        }
        return 0;
    }
}
