/*
 * Shows a dialog-style screen whose title, body and button labels are stored by configure and
 * written into an inflated layout, upper-cased and parsed as HTML, when the view is created, so
 * configure must run before onCreateView. Tapping either button posts that button's listener to
 * the main thread and then calls the activity's onBackPressed, so the back action is requested
 * before the listener runs. The second button is hidden when its label is null.
 */
package com.oblalio.colorfy.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.colorfy.app.R;
import com.oblalio.colorfy.util.ViewStyler;

public class GenericDialogFragment extends Fragment {

    /**
     * Title, body and first-button text must be non-null by the time the view is created, since
     * each is upper-cased without a check; only button2Text may be null.
     */
    private String titleText, bodyText, button1Text, button2Text;
    /**
     * Either listener may be null; its button then only triggers the back action.
     */
    View.OnClickListener button1Listener, button2Listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.generic_dialog, container, false);

        TextView titleTextView = (TextView) v.findViewById(R.id.generic_dialog_title);
        TextView bodyTextView = (TextView) v.findViewById(R.id.generic_dialog_body);
        final TextView button1TextView = (TextView) v.findViewById(R.id.generic_dialog_button1);
        TextView button2TextView = (TextView) v.findViewById(R.id.generic_dialog_button2);

        titleTextView.setText(Html.fromHtml(titleText.toUpperCase()));
        bodyTextView.setText(Html.fromHtml(bodyText.toUpperCase()));
        button1TextView.setText(Html.fromHtml(button1Text.toUpperCase()));
        button1TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button1Listener != null) {
                    final View buttonView = v;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Posting with a 1 ms delay defers the listener until this click handler,
                    // including the onBackPressed call below, has returned.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        button1Listener.onClick(buttonView);
                        }
                    }, 1L);
                }
                if(!(getActivity().isFinishing())){
                    getActivity().onBackPressed();
                }
            }
        });
        // A null second label hides that button, leaving a single-button dialog.
        if (button2Text != null) {
            button2TextView.setText(Html.fromHtml(button2Text.toUpperCase()));
            button2TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (button2Listener != null) {
                        final View buttonView = v;
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                button2Listener.onClick(buttonView);
                            }
                        }, 1L);
                    }
                    if(!(getActivity().isFinishing())){
                        getActivity().onBackPressed();
                    }
                }
            });
        } else {
            button2TextView.setVisibility(View.GONE);
        }
        ViewStyler.applyStyle(getActivity(), v);

        return v;
    }

    /**
     * Texts are read only when the view is created, so a later call changes no visible label, but
     * listeners are read at click time and a later call does replace them.
     */
    public void configure(String titleText, String bodyText, String button1Text, View.OnClickListener button1Listener, String button2Text, View.OnClickListener button2Listener) {
        this.titleText = titleText;
        this.bodyText = bodyText;
        this.button1Text = button1Text;
        this.button1Listener = button1Listener;
        this.button2Text = button2Text;
        this.button2Listener = button2Listener;
    }
}
