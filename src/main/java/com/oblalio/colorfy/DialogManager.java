/*
 * Shows modal dialogs by adding a GenericDialogFragment on top of the main fragment container,
 * using one shared FragmentManager. init must run before get, which otherwise throws
 * IllegalStateException. Each init call builds a new instance around the manager it is given. Both
 * show methods configure a fresh dialog fragment and push it in a transaction whose back-stack
 * entry is named "dialog".
 */
package com.oblalio.colorfy;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.oblalio.colorfy.dialog.GenericDialogFragment;
import com.colorfy.app.R;

public class DialogManager {

    //----------------------------------------------------------------------------------------------
    // Private members
    //----------------------------------------------------------------------------------------------

    // singleton instance
    private static DialogManager s_instance = null;

    /**
     * This is null only when init was passed null, and then showDialogWithExtraButton shows
     * nothing.
     */
    private FragmentManager fragmentManager = null;

    //----------------------------------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------------------------------

    public static void init(FragmentManager fragmentManager) {
        // Unlike RemoteConfig.init, each call replaces the instance, so dialogs use the most
        // recently passed fragment manager.
        synchronized (DialogManager.class) {
            s_instance = new DialogManager(fragmentManager);
        }
    }

    /**
     * Locks the same class monitor as init, so it returns the instance stored by the latest
     * completed init call.
     */
    public static DialogManager get() {
        synchronized (DialogManager.class) {
            if (s_instance == null) {
                throw new IllegalStateException("Call init() first");
            }
            return s_instance;
        }
    }

    private DialogManager(FragmentManager fragmentManager) {
        super();

        this.fragmentManager = fragmentManager;
    }

    //----------------------------------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------------------------------

    public void showDialog(String title, String message, String yesText, View.OnClickListener yesHandler) {
        showDialogWithExtraButton(title, message, yesText, yesHandler, null, null);
    }

    public void showDialogWithExtraButton(String title, String message, String yesText, View.OnClickListener yesHandler,
                                          String extraText, View.OnClickListener extraHandler) {
        // Returns without showing anything and without an error when there is no fragment manager
        // or fragmentManager.isDestroyed() returns true.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }

        GenericDialogFragment dlgFrag = new GenericDialogFragment();
        dlgFrag.configure(title, message, yesText, yesHandler, extraText, extraHandler);

        FragmentTransaction tx = fragmentManager.beginTransaction();
        // This is set before add because FragmentTransaction applies custom animations only to
        // operations added after the call. The two-argument form leaves the pop animations unset.
        tx.setCustomAnimations(R.anim.fade_in_05, R.anim.fade_out);
        // Using add rather than replace keeps the current fragment beneath the dialog. The
        // back-stack entry lets the back button remove the dialog and return to that fragment.
        tx.add(R.id.main_fragment_container, dlgFrag).addToBackStack("dialog");
        // commit only schedules the transaction, so the dialog is not yet attached when this
        // method returns.
        tx.commit();
    }

    //----------------------------------------------------------------------------------------------
}
