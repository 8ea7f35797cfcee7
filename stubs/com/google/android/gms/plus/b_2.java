// Stand-in for the Google+ share intent builder of Google Play services (obfuscated as
// com.google.android.gms.plus.b_2): only the members that ShareIntents calls. It builds an
// ACTION_SEND intent for the Google+ app's package.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class b_2 {

    private final Intent intent;

    public b_2(Context context) {
        intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage("com.google.android.apps.plus");
    }

    /**
     * The MIME type of the shared content.
     */
    public b_2 a(String type) {
        intent.setType(type);
        return this;
    }

    /**
     * The content to share, as a stream.
     */
    public b_2 a(Uri stream) {
        intent.putExtra(Intent.EXTRA_STREAM, stream);
        return this;
    }

    /**
     * The text that goes with the content.
     */
    public b_2 a(CharSequence text) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return this;
    }

    public Intent a() {
        return intent;
    }
}
