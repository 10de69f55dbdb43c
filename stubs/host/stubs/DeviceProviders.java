// Registers the device provider stand-ins (call log, SMS, contacts) with Robolectric's content
// resolver. Each call installs fresh, empty providers and closes the ones installed before.
package stubs;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class DeviceProviders {
	public static void install() {
		TableProvider.closeAll();
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}
}
