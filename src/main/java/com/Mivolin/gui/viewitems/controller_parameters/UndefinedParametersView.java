/*
 * Supplies a placeholder parameters panel for a controller with no dedicated editor: it inflates a
 * fixed layout and reports no controller or UI parameters, each getter returning a new empty map.
 */
package com.Mivolin.gui.viewitems.controller_parameters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Mivolin.gui.R;
import com.Mivolin.model.data.networkdevices.NetworkDevice;

import java.util.HashMap;
import java.util.Map;

public class UndefinedParametersView extends ControllerParametersView {
    private View mainView;

    public UndefinedParametersView(Context context, LayoutInflater inflater, ViewGroup parent, NetworkDevice controller) {
        super(context, inflater, parent, controller);
        initViews();
    }

    private void initViews() {
        // With attachToRoot false the inflated layout takes the parent's layout params, but it is
        // attached only by the addView below.
        mainView = inflater.inflate(R.layout.controlling_view_undefined, parentViewGroup, false);
        addView(mainView);
    }

    @Override
    public Map<Byte, Integer> getAllControllerParameters() {
        // A fresh map on every call, so a caller that adds entries to the result changes nothing
        // shared.
        return new HashMap<Byte, Integer>();
    }

    @Override
    public Map<Byte, String> getAllUiParameters() {
        return new HashMap<Byte, String>();
    }
}
