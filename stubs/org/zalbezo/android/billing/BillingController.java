// Stand-in for the Google Play billing service, not rebuilt; it answers unpaid.
// A sku counts as owned only once a purchase ticket for it has been recorded by
// saveTicketBilling (the site's answer to a sync); nothing else records one.
package org.zalbezo.android.billing;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingController {

    private static final String PREFS_NAME = "BillingTickets";
    private static final String KEY_OWNED = "owned_skus";
    private static final String KEY_LOGIN = "login";
    // Key of a ticket map that names the product.
    public static final String TICKET_SKU = "sku";

    public static boolean isPurchased(Context context, String sku) {
        return owned(context).contains(sku);
    }

    /**
     * True only when this very sku is owned.
     */
    public static boolean isOnlyPurchased(Context context, String sku) {
        return owned(context).contains(sku);
    }

    /**
     * Records the tickets the site sent for login: each ticket map names its product under
     * "sku". The site sends the login's full list, so it replaces what was recorded before.
     */
    public static void saveTicketBilling(Context context, List<Map<String, String>> tickets, String login) {
        Set<String> skus = new HashSet<String>();
        if (tickets != null) {
            for (Map<String, String> ticket : tickets) {
                String sku = ticket == null ? null : ticket.get(TICKET_SKU);
                if (sku != null && !sku.trim().equals("")) {
                    skus.add(sku.trim());
                }
            }
        }
        prefs(context).edit().putStringSet(KEY_OWNED, skus).putString(KEY_LOGIN, login).commit();
    }

    private static Set<String> owned(Context context) {
        return prefs(context).getStringSet(KEY_OWNED, new HashSet<String>());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
