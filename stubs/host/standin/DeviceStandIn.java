package standin;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the device's own data under Robolectric: the phone number, the accounts, the
 * system content providers that the app queries (SMS, call log, calendar, contacts), each filled
 * from a JSON data file such as stubs/device-data.json, and a mail app that takes what the app
 * sends:
 * {"phone_number": "...", "accounts": [{"name": "...", "type": "com.google"}],
 *  "providers": {"AUTHORITY": {"TABLE": [{"column": value, ...}, ...]}}}.
 * A value "now-2h" (or +/-N with m, h or d) is that time in milliseconds when the file is loaded.
 */
public class DeviceStandIn {
	private static final Pattern RELATIVE_TIME = Pattern.compile("now([+-]\\d+)([mhd])");
	public static final String MAIL_PACKAGE = "com.example.mail";

	@SuppressWarnings("unchecked")
	public static void install(String dataFile) throws Exception {
		Map<String, Object> data = new ObjectMapper().readValue(new File(dataFile), Map.class);
		Context app = RuntimeEnvironment.getApplication();
		installMailApp();
		if (data.get("phone_number") != null) {
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
					.setLine1Number((String) data.get("phone_number"));
		}
		if (data.get("accounts") != null) {
			for (Map<String, String> account : (List<Map<String, String>>) data.get("accounts")) {
				shadowOf(AccountManager.get(app)).addAccount(new Account(account.get("name"), account.get("type")));
			}
		}
		Map<String, Map<String, List<Map<String, Object>>>> providers =
				(Map<String, Map<String, List<Map<String, Object>>>>) data.get("providers");
		if (providers != null) {
			long loaded = System.currentTimeMillis();
			for (Map.Entry<String, Map<String, List<Map<String, Object>>>> provider : providers.entrySet()) {
				ProviderInfo info = new ProviderInfo();
				info.authority = provider.getKey();
				Class<? extends TableProvider> type = info.authority.equals("sms") ? SmsProvider.class
						: info.authority.equals(ContactsContract.AUTHORITY) ? TableProvider.Contacts.class
						: info.authority.equals("com.android.calendar") ? CalendarTableProvider.class : TableProvider.class;
				TableProvider tables = Robolectric.buildContentProvider(type).create(info).get();
				for (Map.Entry<String, List<Map<String, Object>>> table : provider.getValue().entrySet()) {
					for (Map<String, Object> row : table.getValue()) {
						for (Map.Entry<String, Object> value : row.entrySet()) {
							value.setValue(resolve(value.getValue(), loaded));
						}
						tables.add(table.getKey(), row);
					}
				}
			}
		}
	}

	/**
	 * The device's mail app: one activity for ACTION_SEND of any type (message/rfc822, text/plain,
	 * all types) and ACTION_SENDTO mailto:, so that the app's choosers have an entry.
	 */
	public static void installMailApp() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName mail = new ComponentName(MAIL_PACKAGE, MailApp.class.getName());
		pm.addActivityIfNotPresent(mail).nonLocalizedLabel = "Mail";
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "*/*");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(mail, send);
		IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
		sendTo.addCategory(Intent.CATEGORY_DEFAULT);
		sendTo.addDataScheme("mailto");
		pm.addIntentFilterForActivity(mail, sendTo);
	}

	/** The mail app's compose screen: it takes the message and shows nothing. */
	public static class MailApp extends Activity {
	}

	static Object resolve(Object value) {
		return resolve(value, System.currentTimeMillis());
	}

	static Object resolve(Object value, long loaded) {
		if (value instanceof String) {
			Matcher m = RELATIVE_TIME.matcher((String) value);
			if (m.matches()) {
				long unit = m.group(2).equals("m") ? 60000L : m.group(2).equals("h") ? 3600000L : 86400000L;
				return loaded + Long.parseLong(m.group(1)) * unit;
			}
		}
		return value;
	}
}
