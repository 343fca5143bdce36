package com.torravio.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync manager the drafts sync adapter (authority com.torravio).
 */
public class DraftsSyncService extends Service {

	private DraftsSyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		mSyncAdapter = new DraftsSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
