/*
 * Wraps the Play Store in-app billing service (AIDL API version 3) in static methods that share
 * one bound service through ISGlobal.context. Setup binds the service, and its connection callback
 * stores the interface and sets the setup flag only when billing is supported; until then
 * GetProductsPrice, Purchase and ConfirmPurchase return early. GetProductsPrice caches price
 * strings in the public fields, and Purchase launches the buy screen tagged with a request code.
 * ConfirmPurchase lists owned items, checks each RSA signature and hands each one to EndPurchase,
 * which passes it to Consume and then to G.OnPurchase. Dispose unbinds and resets the state so
 * Setup can run again.
 */
package com.seldedor.android.colony;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.seldedor.android.is.ISGlobal;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CBilling 
{	
	/**
	 * Set from the binder in onServiceConnected and cleared on disconnect or by Dispose; null
	 * means there is no live service.
	 */
	private static IInAppBillingService	m_Service = null;
	/**
	 * Kept so that Dispose can unbind the same connection object that Setup bound.
	 */
	private static ServiceConnection	m_ServiceConn = null;
	/**
	 * True only after the bound service reports billing as supported; it also stops Setup from
	 * running twice.
	 */
	private static boolean				m_bSetupDone = false;
	
	/**
	 * Billing response codes
	 */	
	public static final int BILLING_RESPONSE_OK = 0;
	public static final int BILLING_RESPONSE_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_ERROR = 6;
	public static final int BILLING_RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_ITEM_NOT_OWNED = 8;
	
	/**
	 * SKU PRODUCT NAMES
	 */
	public static final String BUY_GEM1 = 				"mw_gem1000";
	public static final String BUY_GEM2 = 				"mw_gem3000";
	public static final String BUY_GEM3 = 				"mw_gem6000"; 
	public static final String BUY_GEM4 = 				"mw_gem12000";
	public static final String BUY_COIN1 = 				"mw_coin300";
	public static final String BUY_COIN2 = 				"mw_coin1000";
	public static final String BUY_COIN3 = 				"mw_coin2500";
	public static final String BUY_DISCOUNT = 			"mw_discount"; 
	
	/**
	 * sku purchase REQUEST CODES
	 */
	public static final int iGem1RequestCode = 			758; 
	/**
	 * Each SKU has its own request code. EndPurchase maps a product id back to one of these codes
	 * and passes it to G.OnPurchase.
	 */
	public static final int iGem2RequestCode = 			759;   
	public static final int iGem3RequestCode = 			760;   
	public static final int iGem4RequestCode = 			761; 
	public static final int iCoin1RequestCode = 		762; 
	public static final int iCoin2RequestCode = 		763;  
	public static final int iCoin3RequestCode = 		764;  
	public static final int iDiscountRequestCode = 		765; 
	
	/** 
	 * PRICES
	 */ 
	public static String gem1Price;
	/**
	 * Filled by GetProductsPrice with the store's formatted price strings; they are null until
	 * then and are reset to null by Setup.
	 */
	public static String gem2Price; 
	public static String gem3Price; 
	public static String gem4Price; 
	public static String coin1Price; 
	public static String coin2Price; 	
	public static String coin3Price;
	public static String discountPrice; 	

	public static boolean SetupDone() { return m_bSetupDone; }
	
	// Setup
	public static int Setup()
	{
		// Returns -10 when setup is already done; Dispose clears the flag so that Setup can be
		// called again.
		if ( m_bSetupDone == true ) return -10;
		
		// initialize vars
		gem1Price = null;
		// Resetting the prices matters because GetProductsPrice treats a non-null coin1Price as a
		// cached result, so a new setup queries the prices again.
		gem2Price = null; 
		gem3Price = null; 
		gem4Price = null; 
		coin1Price = null; 
		coin2Price = null; 
		coin3Price = null; 
		discountPrice = null; 
			
		// Creating service connection object	
		m_ServiceConn = new ServiceConnection() 
		{
            @Override
            public void onServiceDisconnected(ComponentName name) 
            {
            	// With the interface cleared, the guarded billing calls return early; m_bSetupDone
            	// keeps its value.
            	m_Service = null;
            }         
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            { 
            	//Creating IInterface (AIDL) object 
            	m_Service = IInAppBillingService.Stub.asInterface(service);
            	
            	// Runs asynchronously after bindService, so SetupDone may still be false right
            	// after Setup returns 1.
            	String packageName = ISGlobal.context.getPackageName();
            	try
                {
            		// Checking for in-app purchase support in current app
                    int response = m_Service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    // Any other response, or a RemoteException, leaves setup undone, so the
                    // guarded calls keep returning early.
                    if (response == BILLING_RESPONSE_OK)
                    	m_bSetupDone = true;
                } 
            	catch (RemoteException e) { }
            }
         };
         
         //Creating intent for InAppBillingService class of com.android.vending package
         Intent inappIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
         // Setting InAppBilling service package name
         inappIntent.setPackage("com.android.vending");
         
         //Check billing service package exists on device
         List<ResolveInfo> list = ISGlobal.context.getPackageManager().queryIntentServices(inappIntent, 0);
         // An empty list means no service on the device handles the bind intent; Setup then
         // returns -5 and binds nothing.
         if( !list.isEmpty() ) 
         {
        	// Binding service 
        	 ISGlobal.context.bindService(inappIntent, m_ServiceConn, Context.BIND_AUTO_CREATE);
         }
         else return -5;
		
		// 1 means only that the bind was requested, not that billing is ready.
		return 1;
	}

	// DESTROY
	public static void Dispose()
	{	
		m_bSetupDone = false;
		// Unbinding service
		if ( m_ServiceConn != null ) 
		{
			// Unbinding needs the context; if ISGlobal.context is null, the connection reference
			// is still dropped below.
			if ( ISGlobal.context != null ) ISGlobal.context.unbindService(m_ServiceConn);
		}
		m_ServiceConn = null; 
		m_Service = null;
	}
	
	// GET PRODUCT PRICES
	public static boolean GetProductsPrice()
	{
		if ( m_Service == null || m_bSetupDone == false ) return false;
		// coin1Price is the cache marker. Once a query has filled it, later calls return true
		// without contacting the service, even if other prices are still null.
		if ( coin1Price != null ) return true;
		
		// retrieve skuDetails
        ArrayList<String> skuList = new ArrayList<String> ();
	 	skuList.add(BUY_GEM1);
	 	skuList.add(BUY_GEM2);
	 	skuList.add(BUY_GEM3);
	 	skuList.add(BUY_GEM4);
	 	skuList.add(BUY_COIN1);
	 	skuList.add(BUY_COIN2);
	 	skuList.add(BUY_COIN3);
	 	skuList.add(BUY_DISCOUNT);

	 	// getSkuDetails reads the SKU list from the "ITEM_ID_LIST" key.
	 	Bundle querySkus = new Bundle();
	 	querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try 
		{
			Bundle skuDetails = m_Service.getSkuDetails(3, ISGlobal.context.getPackageName(), "inapp", querySkus);
			
         	int iResponse = GetResponseCodeFromBundle(skuDetails);
         	if ( iResponse != BILLING_RESPONSE_OK ) return false;
         	
         	// Each entry is a JSON string. Its productId picks which price field receives its
         	// "price" value; unknown ids are ignored.
         	ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

		 	for ( String thisResponse : responseList ) 
		 	{
		 		JSONObject object = new JSONObject(thisResponse);
		 		String sku = object.getString("productId");
		 		String price = object.getString("price");
		 		if ( sku.equals(BUY_GEM1) ) { gem1Price = price; }
		 		else
		 			if ( sku.equals(BUY_GEM2) ) { gem2Price = price; }
		 		else
		 			if ( sku.equals(BUY_GEM3) ) { gem3Price = price; }
		 		else
		 			if ( sku.equals(BUY_GEM4) ) { gem4Price = price; }
		 		else
		 			if ( sku.equals(BUY_COIN1) ) { coin1Price = price; }
		 		else
		 			if ( sku.equals(BUY_COIN2) ) { coin2Price = price; }
		 		else
		 			if ( sku.equals(BUY_COIN3) ) { coin3Price = price; }
		 		else
		 			if ( sku.equals(BUY_DISCOUNT) ) { discountPrice = price; }
		 	}	         	
       	} 
       	catch (Exception e) { return false; }
       	
       	return true;
	}
	
	// PURCHASE PRODUCT
	public static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Returns -1 when billing is not ready, 0 when the buy intent cannot be obtained or started,
	 * and 1 once the purchase screen has launched. The result then arrives in the activity's
	 * onActivityResult under iRequestCode.
	 */
	public static int Purchase(Activity act, String sku, int iRequestCode)
	{
		if ( m_Service == null || m_bSetupDone == false ) return -1;
		
		int iFromCheckReturnCode = 0;
		
		//Get buy intent to purchase managed product
		try 
		{
			// This string resource is sent as the developer payload. EndPurchase later consumes
			// only the purchases whose payload equals the same string.
			String securityString = ISGlobal.context.getString(R.string.string_pur);
			
			//Get intent bundle using InAppBillingService
			Bundle buyIntentBundle = m_Service.getBuyIntent(3, ISGlobal.context.getPackageName(), sku, "inapp", securityString);				
			
			int iResponse = GetResponseCodeFromBundle(buyIntentBundle);
			if ( iResponse != BILLING_RESPONSE_OK ) return 0;
					
			//Get PendingIntent from buy intent bundle
         	PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
         	
         	// The three trailing ints are flagsMask, flagsValues and extraFlags, and all are 0
         	// here.
         	act.startIntentSenderForResult(pendingIntent.getIntentSender(), iRequestCode, new Intent(), Integer.valueOf(iFromCheckReturnCode).intValue(),
         	Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
		} 
		catch (Exception e) {  return 0; }
		
		return 1;
	}
	
	// 查詢已購買的項目，逐一交給 EndPurchase 處理
	public static int ConfirmPurchase()
	{
		// Returns -1 when billing is not ready and -5 for a null bundle. It returns 0 for an error
		// code, missing lists or a RemoteException; otherwise it returns 1, however many items
		// were consumed.
		if ( m_Service == null || m_bSetupDone == false ) return -1;
		
		int iResponse;
		
		try 
		{
			Bundle ownedItems = m_Service.getPurchases(3, ISGlobal.context.getPackageName(), "inapp", null);
			if ( ownedItems == null ) return -5;
			
			iResponse = GetResponseCodeFromBundle(ownedItems);
			if ( iResponse != BILLING_RESPONSE_OK ) return 0;
			
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if ( purchaseDataList == null || signatureList == null ) return 0;
			// The data and signature lists are parallel by index, and the loop stops at the
			// shorter one. An entry with a null member or a failing signature is skipped and stays
			// owned and unconsumed.
			for (int index = 0; index < purchaseDataList.size() && index < signatureList.size(); index++)
			{
				String purchaseData = purchaseDataList.get(index);
				String signature = signatureList.get(index);
				if ( purchaseData == null || signature == null ) continue;
				if ( !VerifySignature(signature, purchaseData) ) continue;
				
				EndPurchase(purchaseData);
			}
        } 
		catch (RemoteException e) { return 0; }
		
		return 1;
	}
	
	// 處理已購買項目：確認 payload 後 Consume
	public static void EndPurchase(String purchaseData)
	{    			
		// Any JSON error or missing field is swallowed, and the purchase is left unconsumed.
		String skuName;
		String token;
		String payload;
		try
		{
			int iRequestCode = 0;
			
			JSONObject po = new JSONObject(purchaseData);	           			
			payload = po.getString("developerPayload");
			// 只處理自己的PurchaseData
			String securityString = ISGlobal.context.getString(R.string.string_pur);
			// Purchases whose payload differs from the resource string are left unconsumed.
			if ( payload.equals(securityString) )
			{
				token = po.getString("purchaseToken");
				skuName = po.getString("productId");
				// BUY_GEM1 is compared ignoring case and the other ids exactly. An id that matches
				// none of them leaves iRequestCode at 0, and the purchase is still consumed with
				// that code.
				if ( skuName.equalsIgnoreCase(BUY_GEM1) ) iRequestCode = iGem1RequestCode;
				else
					if ( skuName.equals(BUY_GEM2) ) iRequestCode = iGem2RequestCode;
				else
					if ( skuName.equals(BUY_GEM3) ) iRequestCode = iGem3RequestCode;
				else
					if ( skuName.equals(BUY_GEM4) ) iRequestCode = iGem4RequestCode;
				else
					if ( skuName.equals(BUY_COIN1) ) iRequestCode = iCoin1RequestCode;
				else
					if ( skuName.equals(BUY_COIN2) ) iRequestCode = iCoin2RequestCode;
				else
					if ( skuName.equals(BUY_COIN3) ) iRequestCode = iCoin3RequestCode;
				else
					if ( skuName.equals(BUY_DISCOUNT) ) iRequestCode = iDiscountRequestCode;
				Consume(token, iRequestCode);
			}				            	
		}
		catch (Exception e) { }				
	}		
	
	// consume: 向Google提交消耗，成功後給予物品
	public static int Consume(String token, int iRequestCode)
	{
		try 
		{
			// G.OnPurchase runs only after the service returns OK. On any other result, or a
			// RemoteException, this returns 0 and the purchase stays owned, so the next
			// ConfirmPurchase lists it again.
			int iResult = m_Service.consumePurchase(3, ISGlobal.context.getPackageName(), token);
			if ( iResult == BILLING_RESPONSE_OK ) { G.OnPurchase(iRequestCode); return 1; }
		} 
		catch (RemoteException e) { return 0; }
		
		return 0;
	}
	
	// GET RESPONDCODE FROM BUNDLE
	public static int GetResponseCodeFromBundle(Bundle bundle) 
	{
		// A missing code counts as OK, and an Integer or a Long is narrowed to int; for example,
		// Long 6 gives 6, BILLING_RESPONSE_ERROR. Any other type gives -1.
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) 
		{
			// no response code: treated as OK
			return BILLING_RESPONSE_OK;
		} 
        else if (code instanceof Integer) 
        {
          return ((Integer)code).intValue();
        } 
        else if (code instanceof Long) 
        {
          return (int)((Long)code).longValue();
        } 
        else 
        {
          return -1;
        }
	}
	
	// GET RESPONDCODE FROM INTENT
	public static int GetResponseCodeFromIntent(Intent intent) 
	{
		// Applies the same mapping as GetResponseCodeFromBundle to the intent's extras.
		Object code = intent.getExtras().get("RESPONSE_CODE");
		if (code == null) 
		{
			// no response code: treated as OK
			return BILLING_RESPONSE_OK;
		} 
        else if (code instanceof Integer) 
        {
          return ((Integer)code).intValue();
        } 
        else if (code instanceof Long) 
        {
          return (int)((Long)code).longValue();
        } 
        else 
        {
          return -1;
        }
	}
	
	// VERIFY THE PURCASE SIGNATURE
	public static boolean VerifySignature(String signature, String signedData)
    {
        // An empty signature or empty data fails at once, without loading the key.
        if ((signedData.length() == 0) || (signature.length() == 0)) 
        	return false;
        
        try 
        {
        	// 一，得到public key
			String encodedPublicKey = ISGlobal.context.getString(R.string.purchase_code1) + ISGlobal.context.getString(R.string.purchase_code2) + ISGlobal.context.getString(R.string.purchase_code3);
			// The Base64 X.509 public key is split across three string resources that must be
			// joined in this order before decoding.
			byte [] encKeyBytes = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			
			// 二，產出Public Key
        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey puk = keyFactory.generatePublic(new X509EncodedKeySpec(encKeyBytes));
			
        	// Create a verifier for the signature using our public key
        	Signature sign=Signature.getInstance("SHA1withRSA");
        	
        	// 三，產出Signature
        	sign.initVerify(puk);
        	// getBytes uses the platform default charset, UTF-8 on Android, so the bytes verified
        	// are those of the JSON text as it was received.
        	sign.update(signedData.getBytes());
        	
        	// public final boolean verify(byte[] signature)
        	// Verifies the passed-in signature. byte[] signature - the signature bytes to be verified.
        	if ( sign.verify(Base64.decode(signature, Base64.DEFAULT)) == true ) return true;
		} 
        catch (Exception e){ } 
        
        // Any exception, such as bad Base64, a bad key or a malformed signature, counts as a
        // failed verification.
        return false;
    }

}
