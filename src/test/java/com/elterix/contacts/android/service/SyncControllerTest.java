package com.elterix.contacts.android.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import com.elterix.contacts.android.activities.Elterix;
import com.elterix.contacts.android.provider.ContactDatabaseAdapter;
import com.elterix.contacts.android.util.AppInfo;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {
	@Test
	public void downloadStoresContactsInRankOrderAndCounts() throws Exception {
		AppDriver.setUpUser("ann@contacts.example", "secret1");
		Cursor c = Elterix.sContactDatabase.getContactMatches("*", ContactDatabaseAdapter.mColumnMap, null, null, null, null);
		StringBuilder names = new StringBuilder();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			names.append(c.getString(c.getColumnIndex("guid"))).append(' ');
		}
		assertEquals("c1 c2 c3 c4 c5 c6 ", names.toString());
		assertEquals(6, AppInfo.getUserContactCount());
		assertEquals(7, AppInfo.getUserEmailAddressCount());
		assertEquals(4, AppInfo.getUserPhoneNumberCount());
	}
}
