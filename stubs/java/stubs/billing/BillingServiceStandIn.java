// Stand-in for Google Play's in-app billing service (IInAppBillingService v3, behind anjlab iab): answers unpaid, with no owned products, unless a test calls setOwnedForTest; the start harness registers onBind's binder with Robolectric through ShadowApplication.setComponentNameAndServiceForBindServiceForIntent for the intent "com.android.vending.billing.InAppBillingService.BIND" with package "com.android.vending".
package stubs.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, Long> owned = new LinkedHashMap<>();

    /** Test-only: makes the service report sku as bought (null forgets every purchase). */
    public static synchronized void setOwnedForTest(String sku) {
        if (sku == null) {
            owned.clear();
        } else {
            owned.put(sku, System.currentTimeMillis());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Always OK whatever apiVersion or type, where the real service answers according
                // to version and type.
                return RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    try {
                        // Every SKU gets the same fixed price in USD, even ones the real service
                        // would leave out as unknown.
                        details.add(new JSONObject()
                                .put("productId", sku)
                                .put("type", type)
                                .put("price", "$2.99")
                                .put("price_amount_micros", 2990000L)
                                .put("price_currency_code", "USD")
                                .put("title", sku.substring(sku.lastIndexOf('.') + 1))
                                .put("description", "In-app product " + sku)
                                .toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                Bundle answer = response(RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                synchronized (BillingServiceStandIn.class) {
                    // Never returns a BUY_INTENT: an unowned SKU answers as if the user cancelled,
                    // where the real service returns an intent for the purchase flow.
                    return response(owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
                }
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                if ("inapp".equals(type)) {
                    synchronized (BillingServiceStandIn.class) {
                        for (Map.Entry<String, Long> purchase : owned.entrySet()) {
                            try {
                                data.add(new JSONObject()
                                        .put("orderId", "GPA.STANDIN-" + purchase.getValue())
                                        .put("packageName", packageName)
                                        .put("productId", purchase.getKey())
                                        .put("purchaseTime", purchase.getValue())
                                        .put("purchaseState", 0)
                                        .put("purchaseToken", token(purchase.getKey()))
                                        .toString());
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                            items.add(purchase.getKey());
                            // Signatures are empty, where the real service signs each purchase; no
                            // continuation token is ever returned.
                            signatures.add("");
                        }
                    }
                }
                Bundle answer = response(RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return answer;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (BillingServiceStandIn.class) {
                    for (String sku : owned.keySet()) {
                        if (token(sku).equals(purchaseToken)) {
                            owned.remove(sku);
                            return RESULT_OK;
                        }
                    }
                }
                return RESULT_ITEM_NOT_OWNED;
            }

            @Override
            public int stub(int apiVersion, String packageName, String type) {
                return isBillingSupported(apiVersion, packageName, type);
            }

            @Override
            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
                // oldSkus is ignored, so nothing is replaced.
                return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
            }

            @Override
            public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
                return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }

            @Override
            public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
                // Gives current purchases only, where the real history also lists consumed ones.
                return getPurchases(apiVersion, packageName, type, continuationToken);
            }

            @Override
            public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
                return isBillingSupported(apiVersion, packageName, type);
            }
        };
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String token(String sku) {
        return "standin-token-" + sku;
    }
}
