package com.oblalio.colorfy;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each BaseFragment overwrites the stored args with its own getArguments() value, so NavigationState
        // keeps those of the last one through here.
        NavigationState.getInstance().setFragmentArgs(getArguments());
    }

    protected void showFragment(Fragment fragment) {
        showFragmentWithAnimations(fragment, 0, 0);
    }

    protected void showFragmentWithAnimations(Fragment fragment, int enterAnim, int exitAnim) {
        // The host must be a MainActivity; when getActivity() returns null, the call does nothing.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.navigateTo(fragment, enterAnim, exitAnim);
        }
    }

    protected void runOnActivity(Runnable runnable) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.runOnActivity(runnable);
        }
    }

    protected void setNavigationVisible(boolean visible) {
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            activity.setNavigationVisible(visible);
        }
    }
}
