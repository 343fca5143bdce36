package com.torravio;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.xmlpull.v1.XmlPullParser;

/** The platform's part, done by hand: finding, binding and calling the app's services. */
public final class Platform {

	private Platform() {
	}

	/**
	 * Binds the service that the manifest declares for the action and whose meta-data xml gives
	 * the attribute the value, as the account and sync managers find theirs.
	 */
	public static IBinder bind(Context context, String action, String attribute, String value) throws Exception {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
			XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, action);
			while (xml.next() != XmlPullParser.START_TAG) {
			}
			if (value.equals(xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute))) {
				Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
				return Robolectric.buildService(type, intent).create().get().onBind(intent);
			}
		}
		throw new AssertionError("No service for " + action + " with " + attribute + "=" + value);
	}

	/** One sync of the authority through its adapter's binder, called as the sync manager calls it. */
	public static void sync(Context context, String authority, Account account) throws Exception {
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
				bind(context, "android.content.SyncAdapter", "contentAuthority", authority));
		final AtomicBoolean finished = new AtomicBoolean();
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished.set(true);
			}
		}, authority, account, new Bundle());
		ShadowBinder.setCallingUid(Process.myUid());
		ServerTest.waitFor(finished::get);
	}
}
