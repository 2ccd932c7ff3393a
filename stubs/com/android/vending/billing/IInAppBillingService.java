// Stand-in for Google Play's in-app billing AIDL interface IInAppBillingService (API version 3):
// the calls CBilling makes, and a Stub that binds a service living in this process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		protected Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** Only a service in this process can be bound here: there is no proxy for a remote one. */
		public static IInAppBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			// The generated AIDL Stub wraps a remote binder in a proxy here instead of throwing.
			throw new UnsupportedOperationException("not an in-process IInAppBillingService: " + binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
