/*
 * Lets a fragment say whether it may close and prepare itself before closing.
 */
package com.Mivolin.gui.fragments;

import android.support.v4.app.Fragment;

public abstract class CheckBeforeCloseFragment extends Fragment {
	
	public abstract boolean canBeClosed();
	public abstract void doWhatNecessaryBeforeClose();
	
}
