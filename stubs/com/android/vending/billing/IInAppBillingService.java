package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing service interface (version 3) that an app binds to with
 * the action com.android.vending.billing.InAppBillingService.BIND. In process only: asInterface
 * hands back the service object itself.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int ai_APIVersion, String ao_PackageName, String ao_Type) throws RemoteException;
	Bundle getSkuDetails(int ai_APIVersion, String ao_PackageName, String ao_Type, Bundle ao_SKUs) throws RemoteException;
	Bundle getBuyIntent(int ai_APIVersion, String ao_PackageName, String ao_SKU, String ao_Type, String ao_DeveloperPayload) throws RemoteException;
	Bundle getPurchases(int ai_APIVersion, String ao_PackageName, String ao_Type, String ao_ContinuationToken) throws RemoteException;
	int consumePurchase(int ai_APIVersion, String ao_PackageName, String ao_PurchaseToken) throws RemoteException;
	
	abstract class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		
		public Stub() { attachInterface(this, DESCRIPTOR); }
		
		public static IInAppBillingService asInterface(IBinder ao_Binder)
		{
			// A binder from another process has no local interface, so this stub gives null, where
			// the AIDL-generated asInterface wraps it in a proxy.
			return ao_Binder == null ? null : (IInAppBillingService) ao_Binder.queryLocalInterface(DESCRIPTOR);
		}
		
		@Override
		public IBinder asBinder() { return this; }
	}
}
