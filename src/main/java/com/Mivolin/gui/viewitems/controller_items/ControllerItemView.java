/*
 * Builds the view for one network device: the constructor stores the device, listener and settings
 * flag, loads a looping rotation animation, inflates the item layout into itself, fills the title
 * and summary, and wires click handlers to the listener. The device state decides which of three
 * images is shown (type icon, checkmark or spinning updating image) and whether the item and its
 * settings button are enabled. Callers can call onItemStateChanged again later to switch states,
 * and can use getControllerMac to match the item to a device.
 */
package com.Mivolin.gui.viewitems.controller_items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Mivolin.App;
import com.Mivolin.controllers.ControllersHelper;
import com.Mivolin.gui.R;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.model.data.networkdevices.NetworkDevice.State;

public class ControllerItemView extends RelativeLayout {
	
	private static final String TAG_LOG = "ControllerItemView ";

	private static final String TAG = "1m_ControllerItemView";
	
	private Context context;
	private LayoutInflater inflater;
	private ViewGroup parentViewGroup;

	private NetworkDevice controller;
	/**
	 * When false, the settings button is hidden and gets no click handler.
	 */
	private boolean needSettings;
	
	private View mainView;
	
	private ImageView ivIco;
	private ImageView ivCheckmark;
	private ImageView ivUpdating;
	/**
	 * Stays null if loading failed; the updating state then shows its image without spinning.
	 */
	private Animation updateAnim;
	
	private ControllerItemViewListener listener;
	
	public ControllerItemView(Context context, LayoutInflater inflater,
			ViewGroup parentViewGroup, NetworkDevice controller,
			ControllerItemViewListener listener, boolean needSettings) {
		super(context);
		this.context = context;
		this.controller = controller;
		this.inflater = inflater;
		this.parentViewGroup = parentViewGroup;
		this.listener = listener;
		this.needSettings = needSettings;
		// Must run before initViews, because initViews applies the initial state, and the Updating
		// state starts updateAnim.
		initObjects();
		initViews(controller.getState());
	}

	private void initObjects() {
		initUpdateAnim();
	}
	
	private void initUpdateAnim() {
		try {
			updateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_full);
			// INFINITE with RESTART loops the rotation until another state calls clearAnimation.
			updateAnim.setRepeatCount(Animation.INFINITE);
			updateAnim.setRepeatMode(Animation.RESTART);		
		} catch (Exception e) {
			updateAnim = null;
			e.printStackTrace();
			
			App.addLog(TAG_LOG + "initUpdateAnim() Exception = " + e);
		}
	}

	private void initViews(State state) {
		// The parent is passed but attachToRoot is false; the view is added to this layout
		// instead, and decorControllerItemView later replaces its layout params.
		mainView = inflater.inflate(R.layout.item_controllers_direct_control_controllers_list, parentViewGroup, false);
		this.addView(mainView);
		
		((TextView)mainView.findViewById(R.id.tv_title_controllers_direct_control_controllers_list_item)).setText(controller.getAlias().equals("") ? controller.getName() : controller.getAlias());
		((TextView)mainView.findViewById(R.id.tv_summary_controllers_direct_control_controllers_list_item)).setText(ControllersHelper.getNetworkDeviceTitleForShowing(controller));
		// Needs mainView already inflated, because it looks up the image views that every state
		// method uses.
		initItemImage(state);
		if (needSettings) {
			mainView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_item).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener, clicks are ignored.
					if (listener != null) {
						listener.onSettingsClick(controller);
					}
				}
			});
		} else {
			mainView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_item).setVisibility(View.GONE);
		}
		initControllerItemMainLayout();
		
		decorControllerItemView();
	}
	
	private void initItemImage(State state) {
		ivIco = (ImageView) mainView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item);
		ivCheckmark = (ImageView) mainView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item_checkmark);
		ivUpdating = (ImageView) mainView.findViewById(R.id.iv_controllers_direct_control_controllers_list_item_updating);
		
		// The type icon is set only once; later states only toggle its visibility.
		ivIco.setImageDrawable(controller.getType().getImage());
		
		onItemStateChanged(state);
	}
	
	private void initControllerItemMainLayout() {
		((LinearLayout)mainView.findViewById(R.id.ll_controllers_direct_control_controllers_list_mainLayout))
												.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMainLayoutClick(controller);
				}
			}
		});
	}
	
	private void decorControllerItemView() {
		// Reads the dimension through the App context rather than this view's context; the cast
		// truncates the pixel value.
		int margin_pix = (int)App.getContext().getResources().getDimension(R.dimen.layout_margin_normal);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Left, right and bottom margins only, so stacked items are separated by a single bottom
		// gap.
		lp.setMargins(margin_pix, 0, margin_pix, margin_pix);
		mainView.setLayoutParams(lp);
	}
	
	/**
	 * Unlisted states hit the default branch and leave the views as they were.
	 */
	public void onItemStateChanged(State state) {		
		App.printDebugLogToConsole(TAG, "onItemStateChanged() state = " + state);
		
		switch (state) {
		case EnableUnchecked:
			
			setEnableUncheckedState();
			
			break;
		case EnableChecked:

			setEnableCheckedState();
			
			break;
		case Disable:

			setDisableState();

			break;
		case Updating:
			
			setUpdatingState();
			
			break;

		default:
			break;
		}
	}

	/**
	 * Each state method sets all three images and both enabled flags, so states can follow one
	 * another in any order without leftovers.
	 */
	private void setEnableUncheckedState() {
		App.printDebugLogToConsole(TAG, "setEnableUncheckedState() ");
		mainView.setEnabled(true);
		mainView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_item).setEnabled(true);
		
		ivIco.setVisibility(View.VISIBLE);
		ivCheckmark.setVisibility(View.GONE);
		ivUpdating.setVisibility(View.GONE);
		// Stops the looping spin that setUpdatingState may have started.
		ivUpdating.clearAnimation();
	}

	private void setEnableCheckedState() {
		mainView.setEnabled(true);
		mainView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_item).setEnabled(true);
		
		ivIco.setVisibility(View.GONE);
		ivCheckmark.setVisibility(View.VISIBLE);
		ivUpdating.setVisibility(View.GONE);
		ivUpdating.clearAnimation();
	}
	
	private void setDisableState() {
		App.printDebugLogToConsole(TAG, "setDisableState() ");

		// Shows the same images as EnableUnchecked; only the enabled flags differ.
		mainView.setEnabled(false);
		mainView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_item).setEnabled(false);
		
		ivIco.setVisibility(View.VISIBLE);
		ivCheckmark.setVisibility(View.GONE);
		ivUpdating.setVisibility(View.GONE);
		ivUpdating.clearAnimation();
	}
	
	private void setUpdatingState() {
		mainView.setEnabled(false);
		mainView.findViewById(R.id.ib_settings_controllers_direct_control_controllers_list_item).setEnabled(false);
		
		ivIco.setVisibility(View.GONE);
		ivCheckmark.setVisibility(View.GONE);
		ivUpdating.setVisibility(View.VISIBLE);

		// Skipped when the animation failed to load.
		if (updateAnim != null) {
			ivUpdating.startAnimation(updateAnim);
		}
	} 	
	
	public String getControllerMac() {
		return controller.getMAC();
	}
}
