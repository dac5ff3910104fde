/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which the host
 * has and Robolectric does not. It answers the phone-lookup query from the contacts that a run
 * adds, and serves a contact's photo.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsStandIn extends ContentProvider {
	private static final String[] LOOKUP_COLUMNS = { "_id", "display_name", "lookup", "photo_id" };

	private static class Contact {
		long id;
		String name;
		String number;
		byte[] photo;
	}

	private final List<Contact> contacts = new ArrayList<Contact>();

	/** Adds a contact; photo is an encoded image or null. Returns the contact's id. */
	public long addContact(String name, String number, byte[] photo) {
		Contact contact = new Contact();
		contact.id = contacts.size() + 1;
		contact.name = name;
		contact.number = number;
		contact.photo = photo;
		contacts.add(contact);
		return contact.id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
			String[] columns = projection != null ? projection : LOOKUP_COLUMNS;
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Contact contact : contacts) {
				// Numbers match only when equal after separators are stripped, whereas the
				// platform's phone lookup also matches numbers loosely.
				if (PhoneNumberUtils.stripSeparators(contact.number).equals(
						PhoneNumberUtils.stripSeparators(path.get(1)))) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						row[i] = lookupValue(contact, columns[i]);
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}
		if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("photo")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "data15" });
			Contact contact = find(Long.parseLong(path.get(1)));
			if (contact != null && contact.photo != null) {
				cursor.addRow(new Object[] { contact.photo });
			}
			return cursor;
		}
		return null;
	}

	private Object lookupValue(Contact contact, String column) {
		if (column.equals("_id")) {
			return contact.id;
		} else if (column.equals("display_name")) {
			return contact.name;
		} else if (column.equals("lookup")) {
			return "lookup" + contact.id;
		} else if (column.equals("photo_id")) {
			return contact.photo == null ? 0 : contact.id;
		}
		return null;
	}

	private Contact find(long id) {
		for (Contact contact : contacts) {
			if (contact.id == id) {
				return contact;
			}
		}
		return null;
	}

	/**
	 * getType gives null for every URI, and insert, update and delete store nothing, unlike the
	 * platform's contacts provider, which types its URIs and writes rows.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
