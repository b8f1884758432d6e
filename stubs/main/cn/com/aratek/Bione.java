/*
 * Stand-in for the vendor fingerprint algorithm (the vendor library can't be had). idcardVerify
 * scores a live feature against the two 512-byte print templates read from the card: a template
 * counts when its byte 4 is 1, its feature data starts at byte 8, and the score (0 to 100) is the
 * share of those bytes that the live feature repeats, the best of the two templates.
 */
package cn.com.aratek;

import android.content.Context;

public class Bione {
    private static final int TEMPLATE = 512;
    private static final int DATA = 8;

    public static int Initialize(Context context, String path) {
        return 0;
    }

    public static int exit() {
        return 0;
    }

    public static Result idcardVerify(byte[] cardPrints, byte[] feature) {
        Result result = new Result();
        for (int t = 0; t + TEMPLATE <= cardPrints.length; t += TEMPLATE) {
            if (cardPrints[t + 4] != 1 || feature == null) continue;
            int same = 0;
            int n = Math.min(TEMPLATE - DATA, feature.length);
            for (int i = 0; i < n; i++) {
                if (feature[i] == cardPrints[t + DATA + i]) same++;
            }
            result.arg2 = Math.max(result.arg2, same * 100 / (TEMPLATE - DATA));
        }
        return result;
    }
}
