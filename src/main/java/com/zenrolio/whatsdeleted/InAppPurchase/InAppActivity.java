/*
 * Shows whether the ad-free product is owned and lets the user buy it, keeping the answer in a
 * PurchaseStore flag. onCreate sets up a BillingProcessor whose callbacks set that flag and then
 * refresh the status texts and buy button through updatePurchaseStatus. onResume and activity
 * results that the billing library does not handle refresh the screen too. The startup callback
 * reuses the restore scan, so a product already owned sets the flag. initBilling is a separate
 * path that builds its own store and processor and never touches views. The processor is released
 * in onDestroy.
 */
package com.zenrolio.whatsdeleted.InAppPurchase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.zenrolio.whatsdeleted.R;

import java.util.List;

public class InAppActivity extends androidx.appcompat.app.AppCompatActivity {

    String logTag = "INAPPMA";
    BillingProcessor billingClient;
    /**
     * Set only in onCreate; updatePurchaseStatus and onResume treat it as the sign that the layout
     * exists, so an instance used only through initBilling never looks up views.
     */
    Context context;
    PurchaseStore purchaseStore;

    /**
     * Reads the stored flag, not the billing library: owned shows the thank-you text and hides the
     * buy button, not owned shows the button again. This class only ever stores true, so once set
     * the button stays hidden.
     */
    private void updatePurchaseStatus() {
        if (context != null) {
            if (purchaseStore.isPurchased()) {
                TextView txtpurchasee = findViewById(R.id.txtpurchasee);
                txtpurchasee.setText("Status: (Yes)");

                TextView txtStatus = findViewById(R.id.txtStatus);
                txtStatus.setText("You have ad free version thanks for your choosing our app.");

                View btnPurchase = findViewById(R.id.btnPurchase);
                btnPurchase.setVisibility(View.GONE);

            } else {
                TextView txtpurchasee = findViewById(R.id.txtpurchasee);
                txtpurchasee.setText("Status: (No)");
                TextView txtStatus = findViewById(R.id.txtStatus);
                txtStatus.setText("You have not purchased ad free version.");

                View btnPurchase = findViewById(R.id.btnPurchase);
                btnPurchase.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Builds a fresh store and processor for the given context and returns the flag read right
     * after initialize(). Any value the callbacks store later is seen only by later isPurchased()
     * calls. These callbacks update no views.
     */
    public boolean initBilling(Context c) {
        purchaseStore = new PurchaseStore(c);

        billingClient = new BillingProcessor(c, "YOUR_LICENSE_KEY",
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onBillingInitialized() {
                        // Called when billing is initialized and ready to make requests
                        onPurchaseHistoryRestored();
                    }

                    @Override
                    public void onBillingError(int productId, Throwable error) {
                        // Called if there is a billing error
                    }

                    @Override
                    public void onProductPurchased(String purchaseProductId, TransactionDetails details) {

                        purchaseStore.setPurchased(true);
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        // Called when purchase history was restored and the list of owned product IDs is available

                        List<String> listOfProducts = billingClient.listOwnedProducts();
                        for (String productId : listOfProducts) {
                            // Only this product id counts. Other owned products leave the flag
                            // alone, and a missing product never clears a flag stored earlier.
                            if (productId.equals("com.zenrolio.whatsdeleted.purchased")) {
                                purchaseStore.setPurchased(true);
                                Log.d(logTag, productId);
                            }
                        }

                    }
                });

        billingClient.initialize();

        return purchaseStore.isPurchased();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library consumes results from its own purchase flow, and a purchase reaches
        // the screen through onProductPurchased instead. Only other results go to the superclass
        // and trigger a refresh here.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            updatePurchaseStatus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);

        // Created before the processor, so its callbacks always find a store once initialize() is
        // called.
        purchaseStore = new PurchaseStore(this);
        context = this;

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }
        });

        billingClient = new BillingProcessor(this, "YOUR_LICENSE_KEY",
                new BillingProcessor.IBillingHandler() {
                    @Override
                    public void onBillingInitialized() {
                        // Called when billing is initialized and ready to make requests
                        Log.d(logTag, "onBillingInitialized");
                        // Startup and restore share one scan of owned products and one screen
                        // refresh.
                        onPurchaseHistoryRestored();
                    }

                    @Override
                    public void onBillingError(int productId, Throwable error) {
                        // Called if there is a billing error
                        Log.d(logTag, "onBillingError");
                    }

                    @Override
                    public void onProductPurchased(String purchaseProductId, TransactionDetails details) {
                        purchaseStore.setPurchased(true);
                        updatePurchaseStatus();
                        Log.d(logTag, "onProductPurchased");
                    }

                    @Override
                    public void onPurchaseHistoryRestored() {
                        // Called when purchase history was restored and the list of owned product IDs is available

                        List<String> listOfProducts = billingClient.listOwnedProducts();
                        for (String productId : listOfProducts) {
                            if (productId.equals("com.zenrolio.whatsdeleted.purchased")) {
                                purchaseStore.setPurchased(true);
                                Log.d(logTag, productId);
                            }
                        }
                        Log.d(logTag, "onPurchaseHistoryRestored");
                        updatePurchaseStatus();

                    }
                });

        billingClient.initialize();

        findViewById(R.id.btnPurchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Purchase
                billingClient.purchase(InAppActivity.this, "com.zenrolio.whatsdeleted.purchased");
            }
        });

    }

    @Override
    public void onDestroy() {
        if (billingClient != null) {
            // Releases the processor's connection to the billing service before the activity is
            // torn down.
            billingClient.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as updatePurchaseStatus: refresh only after onCreate has run.
        if (context != null) {
            updatePurchaseStatus();
        }
    }
}
