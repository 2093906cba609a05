/*
 * Finds out whether the address book already knows the service's number, and adds a contact for
 * it. The check queries the PhoneLookup filter URI for that number and only counts the matches.
 * The add builds a raw contact, a name row and a phone row, and sends them as one batch.
 */
package ru.prirelix.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import java.util.ArrayList;

import ru.prirelix.R;

/**
 * The service's calling number (R.string.prirelix_phone_number) in the address book, so its alarm
 * calls show a name.
 */
public class ContactsUtils {

    public static boolean hasPrirelixInContacts(Context context) {
        // The number is URI-encoded so that characters such as '+' or spaces stay inside a single
        // path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(context.getString(R.string.prirelix_phone_number)));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        // The resolver can return null, and that is read as not found.
        if (cursor == null) {
            return false;
        }
        try {
            // Only the match count is used, so _ID is the single column asked for.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a contact named after the app with the service's number.
     */
    public static void addPrirelixContact(Context context) throws RemoteException, OperationApplicationException {
        // Nothing here checks for an existing contact, so every call adds another one.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A null account type and null account name make a raw contact that belongs to no sync
        // account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // Back reference 0 fills RAW_CONTACT_ID with the id created by the first operation, so the
        // name and phone rows both land on that new contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, context.getString(R.string.app_name))
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, context.getString(R.string.prirelix_phone_number))
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .build());
        // The operations run in list order; a failure reaches the caller as RemoteException or
        // OperationApplicationException.
        context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
