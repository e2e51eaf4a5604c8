package dev.env.videotomp3.device;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * Device stand-in: how the device's ContentResolver asks a documents provider (a shadow listed in
 * robolectric.properties). A device asks in the query format of Android O and later, which
 * DocumentsProvider takes; Robolectric's resolver asks in the older one, which it refuses.
 */
@Implements(DocumentsProvider.class)
public class DeviceDocumentsProvider extends ShadowContentProvider {

    @RealObject
    private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
