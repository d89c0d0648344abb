/*
 * Hosts the controllers screen: a tab host whose container fragments show controller data, and the
 * UI side of ControllersManager. The manager is started in onCreate and has this activity as its
 * UI between onResume and onStop. In onDestroy its task is cancelled and the manager is stopped.
 * Manager callbacks are posted with runOnUiThread and forwarded to the current tab's container
 * fragment, cast to ControllersUI. One progress dialog is tracked in dialog, and
 * circleDialogMessage records which operation opened it, so a finish callback closes only its own
 * dialog.
 */
package com.Mivolin.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost.TabSpec;

import com.Mivolin.App;
import com.Mivolin.R;
import com.Mivolin.controllers.ControllersManager;
import com.Mivolin.controllers.ControllersUI;
import com.Mivolin.controllers.systems.ControllersSystemsManager;
import com.Mivolin.gui.dialogs.CircleServiceDialog;
import com.Mivolin.gui.fragments.BaseContainerFragment;
import com.Mivolin.gui.fragments.CheckBeforeCloseFragment;
import com.Mivolin.gui.fragments.ControllersActivationContainerFragment;
import com.Mivolin.gui.fragments.ControllersDirectControlContainerFragment;
import com.Mivolin.gui.fragments.ControllersDirectControlControllersListFragment;
import com.Mivolin.gui.listeners.OnChanellStateChangedListener;
import com.Mivolin.model.data.channels.Channel;
import com.Mivolin.model.data.networkdevices.NetworkDevice;
import com.Mivolin.notifications.MivoLinNotificationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

public class ControllersActivity extends AppCompatActivity implements ControllersUI {
    private static final String TAG = "1m_ControllersActivity";
    private static final String TAG_LOG = "ControllersActivity ";
	private static final String TAB_TAG_ACTIVATION = "activation";
	private static final String TAB_TAG_DIRECT_CONTROL = "direct_control";
	/**
	 * Kept so anonymous runnables and listeners can pass the activity where this would mean the
	 * inner object.
	 */
	private ControllersActivity thisActivity;
	private Resources resources;

	/**
	 * The progress dialog currently shown, or null; stopDialog always resets it to null.
	 */
	private Dialog dialog;
	/**
	 * Text of the progress dialog last requested. It is compared with the scanning and adding
	 * strings so each finish callback closes only a dialog it started. It starts empty, which
	 * matches neither string.
	 */
	private String circleDialogMessage = "";
	
	private FragmentTabHost tabHost;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	App.addLog(TAG_LOG + "onCreate() ");
        thisActivity = this;

        App.setState(App.AppState.Controllers);
        
        initActionBar();
        setContentView(R.layout.controllers_activity);

        initInnerObjects();
        createTabs();

        // Must come after createTabs: the manager's callbacks reach getCurBaseFragment, which
        // reads tabHost.
        startWorkWithControllers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity as the manager's UI only while it is visible; onStop clears it.
        ControllersManager.getInstance().setControllersActivity(this);
    }

    @Override
    public void onPause() {
    	super.onPause();
    	App.printDebugLogToConsole(TAG, "onPause() call stopDialog()");
    	// Any progress dialog is closed when the activity leaves the foreground; a later start
    	// callback opens a new one.
    	stopDialog();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ControllersManager.getInstance().setControllersActivity(null);
    }

    @Override
	public void onDestroy() {
    	super.onDestroy();
    	App.addLog(TAG_LOG + "onDestroy() ");
    	// Cancels any running task and then stops the manager, matching the start in onCreate.
    	ControllersManager.getInstance().cancelCurrentTask();
		ControllersManager.getInstance().stop();
	}
    
    private void initActionBar() {
		// The up arrow enabled here is handled in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    private void initInnerObjects() {
		// Application-context resources, used for the dialog strings that are compared later.
		resources = App.getContext().getResources();
	}
    
    private void createTabs() {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		// setup must run before any addTab. Fragments go into tabcontent and are registered under
		// their tab tags, which getCurBaseFragment looks up.
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		
		// Only the direct-control tab is added here.
		addTabDirectControl();
	}
    
    private void addTabActivation() {
    	addTab(getResources().getString(R.string.controllers_tab_activation), TAB_TAG_ACTIVATION, ControllersActivationContainerFragment.class);
    }
    
    private void addTabDirectControl() {
    	addTab(getResources().getString(R.string.controllers_tab_direct_control), TAB_TAG_DIRECT_CONTROL, ControllersDirectControlContainerFragment.class);
    }
    
    @SuppressWarnings("rawtypes")
	private void addTab(String name, String tag, final Class cls) {
    	// Through FragmentTabHost, the tag names both the tab and the fragment created for it.
    	final TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(name, null);
		tabHost.addTab(tabSpec, cls, null); 	
    }
    
	private void startWorkWithControllers() {
		ControllersManager.getInstance().start();
	}

	@Override
	public void onTurnOnWiFiForWorkWithControllers() {
		MivoLinNotificationManager.showToast(this, resources.getString(R.string.controllers_tryTurnOnWiFiForWorkWithControllers));
	}
    
    @Override
    public void onScanControllersStarted() {
    	App.printDebugLogToConsole(TAG, "onScanControllersStarted() dialog = " + dialog);
    	// Shows the scanning dialog only when none is showing. If the adding dialog is up, it
    	// stays, and circleDialogMessage keeps the adding text.
    	if (dialog == null || (!dialog.isShowing())) {
    	 	circleDialogMessage = resources.getString(R.string.controllers_scanning_controllers);
    		showCircleDialog(circleDialogMessage);
    	}
    }

    @Override
	public void onControllersAddingToSystemStarted() {
		App.printDebugLogToConsole(TAG, "onControllersAddingToSystemStarted() ");
		// Unlike a scan start, this always replaces any dialog that is showing.
		circleDialogMessage = getResources().getString(R.string.controllers_adding_controllers);
		showCircleDialog(circleDialogMessage);
	}

	@Override
	public void onControllersAddingToSystemFinished() {
		App.printDebugLogToConsole(TAG, "onControllersAddingToSystemFinished() ");
		// Closes the dialog only if it still belongs to the adding step, leaving in place any
		// dialog opened since then.
		if (circleDialogMessage.equals(getResources().getString(R.string.controllers_adding_controllers)))
			stopDialog();
		
        ControllersSystemsManager.getInstance(App.getContext()).onEnteredInSystem(-1);
        showControllersListFragment();
	}

	@Override
	public void onControllerChangedPassword(final String newPassword) {
		
	}

	private void showControllersListFragment() {
		// the system just filled is the one of the adding screen still shown
		final int systemId = getCurBaseFragment().getCurFragment().getArguments().getInt("controllers_direct_control_system_id");
		runOnUiThread(new Runnable() {
			public void run() {
				App.printDebugLogToConsole(TAG, "showControllersListFragment() runOnUiThread");
				ControllersDirectControlControllersListFragment containerFragment = ControllersDirectControlControllersListFragment.newInstance(systemId, false);
		        getCurBaseFragment().replaceFragment(containerFragment, false);
			}
		});
	}

	@Override
	public void onControllersScanned(final LinkedHashSet<NetworkDevice> controllers) {
    	App.printDebugLogToConsole(TAG, "onControllersScanned() controllers.size = " + controllers);
    	runOnUiThread(new Runnable() {
			public void run() {
				App.printDebugLogToConsole(TAG, "onControllersScanned() circleDialogMessage = " + circleDialogMessage);
				// The same ownership check as for adding: only a dialog opened for scanning is
				// closed before the results are passed on.
				if (circleDialogMessage.equals(resources.getString(R.string.controllers_scanning_controllers)))
					stopDialog();
				showControllersInCurFragment(controllers);
			}
		});
	}
	
	@Override
	public void onControllersChannelsChanged(final Collection<Channel> channels) {       
        runOnUiThread(new Runnable() {
        	public void run() {
        		sendChannelsValuesToCurFragment(channels);
        	}
    	});
	}

	@Override
	public void onControllerStateChanged(final NetworkDevice controller, final NetworkDevice.State state) {
        runOnUiThread(new Runnable() {
        	public void run() {
        		// Posted here and again inside sendControllerStateToCurFragment; on the UI thread
        		// the inner runOnUiThread runs at once.
        		sendControllerStateToCurFragment(controller, state);
        	}
    	});
	}
	
	private void sendControllerStateToCurFragment(final NetworkDevice controller, final NetworkDevice.State state) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					final BaseContainerFragment curFragment =  getCurBaseFragment();
					// A container fragment that is null or does not implement ControllersUI throws
					// here; the catch logs the error and drops the update.
					ControllersUI controllersUI = (ControllersUI) curFragment;
					controllersUI.onControllerStateChanged(controller, state);
				} catch (Exception e) {
					e.printStackTrace();
					App.addLog(TAG_LOG + "sendControllerStateToCurFragment() Exception = " + e);
				}
			}
		});
	}

	public void showCircleDialog(String message) {
    	// Set at once on the calling thread, before the dialog exists, so finish callbacks that
    	// arrive before the post runs already see the new owner.
    	circleDialogMessage = message;
    	final String message_final = message;
		App.printDebugLogToConsole(TAG, "showCircleDialog() message = " + message);
		try {
	    	runOnUiThread(new Runnable() {
				public void run() {
					// This runs on the UI thread, where stopDialog's runOnUiThread executes
					// immediately. The old dialog is therefore dismissed and the field cleared
					// before the new one is assigned.
					stopDialog(); 	
	    	    	dialog = new CircleServiceDialog(thisActivity, message_final);
	    	    	// Touches outside the dialog are ignored; only cancelling, for example with
	    	    	// the back key, reaches the cancel listener below.
	    	    	dialog.setCanceledOnTouchOutside(false);
	    	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the manager's current task.
							ControllersManager.getInstance().cancelCurrentTask();
						}
					});
	    	    	
	    	    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						
						@Override
						public void onShow(DialogInterface dialog) {
							// Each newly shown dialog clears the canceled flag, so a cancel from
							// an earlier dialog does not carry over to the task this one tracks.
							ControllersManager.getInstance().setCurrentTaskCanceled(false);
						}
					});
	    	    	
	    	    	dialog.show();	    	    
				}
			});
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public void stopDialog() {
		App.printDebugLogToConsole(TAG, "stopDialog() dialog = " + dialog);
		// Queued even while no dialog is set yet: one being shown is posted before and is closed.
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					if (dialog != null && dialog.isShowing()) {
		       			 try {
		       				dialog.dismiss();
		       			 } catch (Exception e) {
		       				 App.addLog(TAG_LOG + "stopDialog() Exception = " + e);
		       				 e.printStackTrace();
		       			 }
		       		 }
					// Cleared even when nothing was showing, so the next scan-start check opens a
					// new dialog.
					dialog = null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendChannelsValuesToCurFragment(final Collection<Channel> channels) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Channel values go to the current tab's container fragment, cast to
				// ControllersUI.
				ControllersUI controllersUI = (ControllersUI) getCurBaseFragment();
				controllersUI.onControllersChannelsChanged(channels);
			}
		});
	}

	private void showControllersInCurFragment(final LinkedHashSet<NetworkDevice> controllers) {
		runOnUiThread(new Runnable() {
			public void run() {
				final BaseContainerFragment curFragment =  getCurBaseFragment();
				try {
					ControllersUI controllersUI = (ControllersUI) curFragment;
					controllersUI.onControllersScanned(controllers);
				} catch (Exception e) {
					e.printStackTrace();
					App.addLog(TAG_LOG + "showControllersInCurFragment() Exception = " + e);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The current fragment can veto the back press; otherwise the container pops its stack,
		// and the activity closes only when popFragment returns false.
		BaseContainerFragment curBaseFragment =  getCurBaseFragment();
		Fragment curFragment =  curBaseFragment.getCurFragment();
		if (curFragment == null)
			App.printDebugLogToConsole(TAG, "onBackPressed() curFragment = null, isCheckBeforeCloseFragment = false");
		else {
			App.printDebugLogToConsole(TAG, "onBackPressed() curFragment = " + curFragment.getTag() + ", isCheckBeforeCloseFragment = " + (curFragment instanceof CheckBeforeCloseFragment));
		}
		// Only a tagged fragment that implements CheckBeforeCloseFragment is asked; it can block
		// the back press or run its pre-close work.
		if (curFragment != null && curFragment.getTag() != null && (curFragment instanceof CheckBeforeCloseFragment)) {
			CheckBeforeCloseFragment checkFragment = (CheckBeforeCloseFragment) curFragment;
			boolean canClose = checkFragment.canBeClosed();
			if (canClose) {
				checkFragment.doWhatNecessaryBeforeClose();
			} else {
				App.addLog(TAG_LOG + "onBackPressed() fragment can not be closed, return");
				// Consumes the back press without popping or finishing.
				return;
			}
		}
		
		// When the container has nothing to pop, the manager is stopped and the activity finishes.
		if (!curBaseFragment.popFragment()) {
			ControllersManager.getInstance().stop();
			finish();
		}
	}
	
	private BaseContainerFragment getCurBaseFragment() {
		final String tag = tabHost.getCurrentTabTag();
		// Any tab tag other than direct control falls through to the activation fragment.
		if (tag.equals(TAB_TAG_DIRECT_CONTROL)) {
			return (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_TAG_DIRECT_CONTROL); 
		} 
		return (BaseContainerFragment) getSupportFragmentManager().findFragmentByTag(TAB_TAG_ACTIVATION);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up arrow finishes directly, without the check or popping done in onBackPressed;
			// the manager is then stopped in onDestroy.
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	public void getPasswordFromUserForControllerForDirectControl(final NetworkDevice controller) {
		showInputPasswordDialog(controller);

	}

	private void showInputPasswordDialog(final NetworkDevice controller) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Built inside a UI-thread runnable because it creates views and a dialog.
				final EditText etPassword = new EditText(thisActivity);
				// getDimension already returns pixels, so the value is used as the margin
				// directly.
				final int horizontalMargin = (int) App.getContext().getResources().getDimension(R.dimen.layout_margin_big);
				
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
				// The same margin is applied on all four sides.
				lParams.setMargins(horizontalMargin, horizontalMargin, horizontalMargin, horizontalMargin);
				etPassword.setLayoutParams(lParams);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
				// Not cancelable: only the two buttons close it, and the negative one does so by
				// cancelling.
				builder.setMessage(getResources().getString(R.string.controllers_password_dialog_for_register_message))
	           		   .setTitle(getResources().getString(R.string.controllers_password_dialog_for_register_title))
	           		   .setCancelable(false)
	           		   .setView(etPassword)
	           		   .setPositiveButton(getResources().getString(R.string.controllers_password_dialog_for_register_but_positive), new DialogInterface.OnClickListener() {
		           		    public void onClick(DialogInterface dialog, int id) {
		           		    	String pass = etPassword.getText().toString();
		           		    }
	           		   })
	           		   .setNegativeButton(getResources().getString(R.string.controllers_password_dialog_for_register_but_negative), new DialogInterface.OnClickListener() {
	           		    public void onClick(DialogInterface dialog, int id) {
	           		       dialog.cancel();
	           		    }
	           		});
				
				AlertDialog dialog = builder.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	
					public void onShow(DialogInterface dialog) {
						// Focus and the soft keyboard are requested once the dialog is shown, when
						// the field is attached to a window.
						etPassword.requestFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.showSoftInput(etPassword, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				
				dialog.show();
			}
		});
	}
	
	public void onChannelsValuesChanges(final OnChanellStateChangedListener listener, final ArrayList<Channel> channels) {       
        // Runs the listener on the UI thread with the given channel list.
        runOnUiThread(new Runnable() {
        	public void run() {
        		listener.onStateChanged(channels);
        	}
    	});
	}
}
