/*
 * Builds a full-width horizontal row holding one inflated item_group view that shows the group's
 * name and reports clicks to an OnGroupsInterfaceClickListener. The isParent flag picks the click
 * target: a parent row listens only on its right-hand view, while a non-parent row hides that
 * view, makes the whole row clickable and sets the left view's weight to 0. Subclasses fix the
 * model type T and the item type E and supply addItem and removeItem.
 */
package com.Mivolin.gui.viewitems.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Mivolin.gui.R;
import com.Mivolin.gui.listeners.OnGroupsInterfaceClickListener;
import com.Mivolin.model.data.groups.GroupsInterface;

/**
 * T is the model whose name is shown and passed back on click; E is the type taken by addItem and
 * removeItem.
 */
public abstract class GroupViewAbstract<T extends GroupsInterface, E> extends LinearLayout {

    protected T group;
    protected OnGroupsInterfaceClickListener listener;

    public GroupViewAbstract(Context context, T group, OnGroupsInterfaceClickListener listener, Typeface font, boolean isParent) {
        super(context);
        this.group = group;
        this.listener = listener;

        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);

        // With a null parent the layout root's own layout attributes are dropped, so the next line
        // sets the params explicitly.
        final View groupCon = inflate(context, R.layout.item_group, null);
        groupCon.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView nameView = (TextView) groupCon.findViewById(R.id.nameGroup);
        nameView.setText(group.getName());

        if (isParent) {

            groupCon.findViewById(R.id.right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onGroupClick(getThis());
                }
            });
        } else {

            View imageView = groupCon.findViewById(R.id.right);
            // INVISIBLE rather than GONE keeps the view's space, so the row layout does not shift.
            imageView.setVisibility(View.INVISIBLE);

            // without the arrow the whole row reacts to clicks
            groupCon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onGroupClick(getThis());
                }
            });

            View v = groupCon.findViewById(R.id.left);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The cast needs R.id.left to sit inside a LinearLayout; weight 0 stops it from taking
            // the row's spare width.
            p.weight = 0;
        }

        addView(groupCon);
    }

    private OnGroupsInterfaceClickListener getListener() {
        return listener;
    }

    private T getThis() {
        return group;
    }

    public abstract void addItem(E item);

    public abstract void removeItem(E item);
}
