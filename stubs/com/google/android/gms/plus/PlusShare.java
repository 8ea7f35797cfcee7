// Stand-in for the Google+ share intent builder of Google Play services (PlusShare.Builder; the
// play-services-plus package is not served here): only the members that ShareIntents calls. It
// builds an ACTION_SEND intent for the Google+ app's package.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {

        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.google.android.apps.plus");
        }

        /**
         * The MIME type of the shared content.
         */
        public Builder setType(String type) {
            intent.setType(type);
            return this;
        }

        /**
         * The content to share, as a stream.
         */
        public Builder setStream(Uri stream) {
            intent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        /**
         * The text that goes with the content.
         */
        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
