/*
 * Hosts a stack of child fragments in one frame layout of the container view and keeps curFragment
 * pointing at the child shown there. Both replaceFragment overloads swap the child synchronously,
 * so a caller can look the new child up by tag right after the call. popFragment walks back
 * through the entries those calls added. Subclasses forward events either to curFragment or to a
 * child found with getFragmentByTag.
 */
package com.Mivolin.gui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.Mivolin.gui.R;

public class BaseContainerFragment extends Fragment {
	
	private static final String TAG = "1m_BaseContainerFragment";

	/**
	 * These tags are passed to the three-argument replaceFragment and to getFragmentByTag. A child
	 * is found again only when the two strings match exactly.
	 */
	public final static String TAB_TAG_DIRECT_CONTROL_SYSTEM = "direct_control_system";
	public final static String TAB_TAG_DIRECT_CONTROL_CONTROLLERS_LIST = "direct_control_controllers_list";
	public final static String TAB_TAG_DIRECT_CONTROL_CONTROLLING = "direct_control_controlling";
	public final static String TAB_TAG_DIRECT_CONTROL_CONTROLLER_PARAMETERS = "direct_control_controller_parameter";
	public final static String TAB_TAG_DIRECT_CONTROL_CHECKING_CONTROLLERS = "direct_control_controllers_list_checking";
	public final static String TAB_TAG_DIRECT_CONTROL_SYSTEM_PARAMETERS = "direct_control_system_parameters";
	public final static String TAB_TAG_DIRECT_SYSTEM_CHANGE_PASSWORD= "direct_control_system_change_password";
	
	/**
	 * Set before each transaction runs and re-read from the container after each pop, so it stays
	 * null until the first replace.
	 */
	protected Fragment curFragment;

	
	public void replaceFragment(Fragment newFragment, boolean addToBackStack){
		curFragment = newFragment;
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (addToBackStack){
			// A null entry name means entries are reached only by position, and popFragment
			// removes the top one.
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.container_framelayout, newFragment);
		transaction.commit();
		// Runs the commit at once instead of on a later main-thread pass, so the new child is
		// attached when the method returns.
		fragmentManager.executePendingTransactions();
	}
	
	public void replaceFragment(Fragment newFragment, boolean addToBackStack, String tag){
		curFragment = newFragment;
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (addToBackStack){
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.container_framelayout, newFragment, tag);
		transaction.commit();
		fragmentManager.executePendingTransactions();
	}
	
	/**
	* Pops the top back stack entry if there is one.
	* Returns true if an entry was popped, otherwise false.
	*/
	public boolean popFragment() {
		boolean isPop = false;
		if (getChildFragmentManager().getBackStackEntryCount() > 0){
			isPop = true;
			// popBackStackImmediate removes the entry before returning, so curFragment can be
			// updated to the fragment now shown in the container.
			getChildFragmentManager().popBackStackImmediate();
			curFragment = getChildFragmentManager().findFragmentById(R.id.container_framelayout);
		}
		return isPop;
	}
	
	public Fragment getFragmentByTag(String tag){
		return getChildFragmentManager().findFragmentByTag(tag);
	}

	public Fragment getCurFragment() {
		return curFragment;
	}

}
