/* Stand-in for the RuStore SDK (no registry serves it): opens the store's screens. */
package ru.rustore.sdk.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class RuStoreUtils {
    public static final RuStoreUtils INSTANCE = new RuStoreUtils();

    private RuStoreUtils() {
    }

    /**
     * Starts the store's sign-in screen from the given context.
     */
    public void openRuStoreAuthorization(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("rustore://auth"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
