/*
 * Expands and collapses groups straight through ExpandableListView and adds an adapter base with
 * sealed child callbacks. The WithAnimation methods call expandGroup and collapseGroup at once and
 * pass on their boolean. The adapter base makes both child callbacks final, so the list always
 * reaches a subclass's children through the two abstract methods.
 */
package tr.com.torterix.iu.auzef.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose adapter gives its children through getRealChildView and
 * getRealChildrenCount.
 */
public class AnimatedExpandableListView2 extends ExpandableListView {

    public AnimatedExpandableListView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean expandGroupWithAnimation(int groupPosition) {
        // Returns expandGroup's result unchanged, with nothing done before or after.
        return expandGroup(groupPosition);
    }

    public boolean collapseGroupWithAnimation(int groupPosition) {
        return collapseGroup(groupPosition);
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        /**
         * Final so a subclass cannot bypass getRealChildView; every argument passes through
         * unchanged.
         */
        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        /**
         * Told which group was expanded last; subclasses keep what they need of it.
         */
        public void notifyGroupExpanded(int groupPosition) {
        }

        /**
         * Final for the same reason, so the count the list uses is exactly getRealChildrenCount's.
         */
        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
