/*
 * Persists one purchase flag as a boolean in the private shared preferences file "inAppPurchase"
 * under "IsPurchase". Each call fetches the preferences again, and a missing key reads as false.
 * With a null context, reads return false and writes are dropped.
 */
package com.zenrolio.whatsdeleted.InAppPurchase;

import android.content.Context;

public class PurchaseStore {
        String purchaseKey = "IsPurchase";
        Context context;
        public PurchaseStore(Context c)
        {
            this.context = c;
        }
        public boolean isPurchased()
        {
            if (context != null) {
                return  context.getSharedPreferences("inAppPurchase", android.content.Context.MODE_PRIVATE).getBoolean(purchaseKey, false);
            }else
            {
                return false;
            }
        }
        public void setPurchased(boolean purchased)
        {
            if (context != null) {
                 context.getSharedPreferences("inAppPurchase", android.content.Context.MODE_PRIVATE).edit().putBoolean(purchaseKey, purchased).apply();
            }
        }
    }
