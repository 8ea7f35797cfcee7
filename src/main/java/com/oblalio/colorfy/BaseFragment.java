package com.oblalio.colorfy;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseFragment() {

    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Each BaseFragment overwrites the stored args with its own h() value, so NavigationState
        // keeps those of the last one through here.
        NavigationState.getInstance().setFragmentArgs(h());
    }

    protected void showFragment(Fragment fragment) {
        showFragmentWithAnimations(fragment, 0, 0);
    }

    protected void showFragmentWithAnimations(Fragment fragment, int enterAnim, int exitAnim) {
        // The host must be a MainActivity; when i() returns null, the call does nothing.
        MainActivity activity = (MainActivity) i();
        if (activity != null) {
            activity.navigateTo(fragment, enterAnim, exitAnim);
        }
    }

    protected void runOnActivity(Runnable runnable) {
        MainActivity activity = (MainActivity) i();
        if (activity != null) {
            activity.runTask(runnable);
        }
    }

    protected void setNavigationVisible(boolean enabled) {
        MainActivity activity = (MainActivity)i();
        if(activity != null) {
            activity.setNavigationEnabled(enabled);
        }
    }
}
