/*
 * Declares four task steps; no implementation or call order is given here.
 */
package com.elterix.contacts.android.activities;

public interface AbstractAsyncTask {
	void fetch();
	void parse(String data);
	void writeResults();
	void commit();
}
