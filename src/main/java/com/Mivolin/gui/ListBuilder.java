/*
 * Builds vertical LinearLayouts for two kinds of lists: device channels, where each channel
 * becomes a type-specific view, and channel groups, where each group becomes a GroupView or
 * SystemView. Every public build call picks the view for each element through a private build(...)
 * that chains instanceof checks, then delegates to a per-type overload that only constructs the
 * view. The group builder then hides redundant "other channels" and duplicate-of-"all channels"
 * entries by removing views by index. Color views take the static HsvListener set beforehand
 * through setHsvListener rather than the listener passed to build.
 */
package com.Mivolin.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.Mivolin.gui.listeners.AnalogFullListener;
import com.Mivolin.gui.listeners.HsvListener;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.gui.listeners.OnGroupsInterfaceClickListener;
import com.Mivolin.gui.viewitems.channels.AddInputView;
import com.Mivolin.gui.viewitems.channels.AnalogInView;
import com.Mivolin.gui.viewitems.channels.AnalogOutView;
import com.Mivolin.gui.viewitems.channels.ColorOutView;
import com.Mivolin.gui.viewitems.channels.DiscretInView;
import com.Mivolin.gui.viewitems.channels.DiscretOutView;
import com.Mivolin.gui.viewitems.channels.DiscretTimerOutView;
import com.Mivolin.gui.viewitems.channels.DoubleDiscretOutView;
import com.Mivolin.gui.viewitems.channels.InputValView;
import com.Mivolin.gui.viewitems.channels.TriggerOutView;
import com.Mivolin.gui.viewitems.groups.GroupView;
import com.Mivolin.gui.viewitems.groups.SystemView;
import com.Mivolin.model.data.channels.AnalogIn;
import com.Mivolin.model.data.channels.AnalogOut;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.channels.ColorOut;
import com.Mivolin.model.data.channels.DiscretIn;
import com.Mivolin.model.data.channels.DiscretOut;
import com.Mivolin.model.data.channels.DiscretTimerOut;
import com.Mivolin.model.data.channels.DoubleDiscretOut;
import com.Mivolin.model.data.channels.InputVal;
import com.Mivolin.model.data.channels.PseudoAnalog;
import com.Mivolin.model.data.channels.SecurityDiscretOut;
import com.Mivolin.model.data.channels.SecurityTriggerChannel;
import com.Mivolin.model.data.channels.TriggerOut;
import com.Mivolin.model.data.groups.Group;
import com.Mivolin.model.data.groups.GroupsInterface;
import com.Mivolin.model.data.groups.SystemChannel;

import java.util.List;

@SuppressWarnings("WrongConstant")
public class ListBuilder {
    private static final String TAG  = "1m_ListBuilder";
    /**
     * Shared by all builds in the process and handed to every ColorOutView. It stays null until
     * setHsvListener is called, so it must be set before building a list that contains ColorOut
     * channels.
     */
    private static HsvListener hsvListener;
    /**
     * Process-wide, set through setAnalogListener and kept until it is replaced.
     */
    private static AnalogFullListener analogListener;

    public static void setHsvListener(HsvListener listener){
        hsvListener = listener;
    }

    public static void setAnalogListener(AnalogFullListener listener){
        analogListener = listener;
    }

    /*
    Dinamikusan elkészíti az chanels eupportban szereplő lineáris elrendezést a listene és a typeface
    alapján. Ha olyan csatornáról van szó aminek nincs megjelenési tulajdonsága azaz nincs interfészük
    akkor nem kerül bele a nézetbe
     */
    public static LinearLayout build(List<Channel> list, Context context,
                                     OnChanellStateChangedListener listener, Typeface typeface,boolean isGroup) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Each channel that passes the checks adds exactly one child view, in list order.
        for(Channel ch:list){
            // Security trigger and security discrete outputs never get a view. instanceof is false
            // for null, so null entries fall through to the next check.
            if(ch instanceof SecurityTriggerChannel || ch instanceof SecurityDiscretOut)
                continue;

            // Null entries are skipped, so the layout can end up with fewer children than the list
            // has entries.
            if(ch!= null)
                ll.addView(build(ch,context,listener,typeface,isGroup));
        }

        return ll;
    }



    /*
    Dinamikusan elkészíti az csatornacsoportok nézetét. Az "egyéb csatornák" csoport kimarad, ha üres,
    vagy ugyanannyi csatornát tartalmaz, mint az "összes csatorna" csoport. Ha csak két elem maradt,
    a második kimarad, ha az első ugyanannyi csatornát tartalmaz, mint az "összes csatorna" csoport.
     */
    public static LinearLayout build(List<GroupsInterface> list, Context context,
                                     OnGroupsInterfaceClickListener listener, Typeface typeface,boolean isGroup) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        GroupsInterface other =null;
        GroupsInterface all = null;
        int index=0;
        int otherIndex = 0;
        // Every entry adds exactly one view, so a view's index matches its entry's index in list
        // until something is removed; otherIndex relies on this. Names are compared with the
        // localized resource strings, and if several entries match, the last one wins.
        for(GroupsInterface gi:list){
            ll.addView(build(gi,context,listener,typeface,isGroup));
            if(gi.getName().equals(context.getResources().getString(R.string.Groups_OtherChannels))){
                other = gi;
                otherIndex = index;
            }
            if(gi.getName().equals(context.getResources().getString(R.string.Groups_AllChannels))){
                all= gi;
            }
            index++;
        }

        // The "other" view is dropped when it holds no channels or exactly as many as "all". For
        // example, with [All(10), Other(10), Kitchen(4)], Other sits at index 1 and is removed,
        // leaving two views.
        if(other!=null && (other.getChanellsList().size() == all.getChanellsList().size() ||other.getChanellsList().size()==0)) {
            ll.removeViewAt(otherIndex);
        }

        // When exactly two views remain, the second is removed if the first list entry has as many
        // channels as "all". For example, [All(5), Living(5)] leaves only All. The check reads
        // list.get(0), not the first remaining view.
        if(ll.getChildCount() == 2 && list.size()>0) {
            if (all != null)
                if (list.get(0).getChanellsList().size() == all.getChanellsList().size())
                    ll.removeViewAt(1);
        }

        // If filtering or an empty list left no views, every group is added again without
        // filtering. An empty list still yields an empty layout.
        if(ll.getChildCount() == 0){
            ll.removeAllViews();
            for(GroupsInterface gi:list){
                ll.addView(build(gi,context,listener,typeface,isGroup));
            }
        }

        return ll;
    }

    private static View build(Group group, Context context, OnGroupsInterfaceClickListener listener,
                              Typeface typeface,boolean isGroup){
        return new GroupView(context,group,listener,typeface,isGroup);
    }

    private static View build(SystemChannel dev,Context context, OnGroupsInterfaceClickListener listener,
                              Typeface typeface,boolean isGroup){
        return new SystemView(context,dev,listener,typeface,isGroup);
    }

    private static View build(AnalogIn ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new AnalogInView(ch,listener,context,tf);
    }

    private static View build(DiscretTimerOut ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new DiscretTimerOutView(ch, listener, context, tf);
    }

    private static View build(AnalogOut ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new AnalogOutView(ch, listener, context, tf);
    }

    private static View build(DiscretIn ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new DiscretInView(ch,listener,context,tf);
    }

    private static View build(DiscretOut ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new DiscretOutView(ch,listener,context,tf);
    }

    private static View build(DoubleDiscretOut ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new DoubleDiscretOutView(ch,listener,context,tf);
    }

    private static View build(ColorOut ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        // The listener argument is not passed here; the view gets the static hsvListener instead.
        return new ColorOutView(ch,context,hsvListener,tf);
              }

    private static View build(TriggerOut ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new TriggerOutView(ch,listener,context,tf);
    }

    private static View build(PseudoAnalog ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new AddInputView(ch,listener,context,tf);
    }

    private static View build(InputVal ch, Context context, OnChanellStateChangedListener listener,
                              Typeface tf,boolean isGroup){
        return new InputValView(ch,listener,context,tf);
    }

    /**
     * Any entry that is not a Group is cast to SystemChannel, so the list may hold only these two
     * types or a ClassCastException is thrown.
     */
    private static View build(GroupsInterface gi, Context context, OnGroupsInterfaceClickListener listener,
                              Typeface typeface,boolean isGroup){
        if(gi instanceof Group)
            return build((Group) gi,context,listener,typeface,isGroup);

        return build((SystemChannel) gi,context,listener,typeface,isGroup);
    }

    /**
     * The first matching instanceof decides the view, so the order of the checks matters for an
     * object matching several types. For example, DoubleDiscretOut is tested before DiscretOut,
     * and DiscretTimerOut before DiscretIn.
     */
    private static View build(Channel ch, Context context, OnChanellStateChangedListener listener,
                              Typeface typeface,boolean isGroup){
        if(ch instanceof AnalogIn)
            return build((AnalogIn) ch,context,listener,typeface,isGroup);
        if(ch instanceof AnalogOut)
            return build((AnalogOut) ch,context,listener,typeface,isGroup);
        if(ch instanceof DiscretTimerOut)
            return build((DiscretTimerOut) ch,context,listener,typeface,isGroup);
        if(ch instanceof DiscretIn)
            return build((DiscretIn) ch,context,listener,typeface,isGroup);
        if(ch instanceof DoubleDiscretOut)
            return build((DoubleDiscretOut) ch,context,listener,typeface,isGroup);
        if(ch instanceof DiscretOut)
            return build((DiscretOut) ch,context,listener,typeface,isGroup);
        if(ch instanceof ColorOut)
            return build((ColorOut) ch,context,listener,typeface,isGroup);
        if(ch instanceof TriggerOut)
            return build((TriggerOut) ch,context,listener,typeface,isGroup);
        if(ch instanceof PseudoAnalog)
            return build((PseudoAnalog) ch,context,listener,typeface,isGroup);
        if(ch instanceof InputVal)
            return build((InputVal) ch,context,listener,typeface,isGroup);

        // A channel of any other type still adds one child, a plain empty View.
        return new View(context);
    }
}
