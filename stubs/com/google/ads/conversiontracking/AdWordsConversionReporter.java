// Stand-in for Google's AdWords conversion tracking: records each reported conversion.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {
    public static final List<String> reported = new ArrayList<String>();

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        // Records the call instead of sending a conversion ping as the real reporter does.
        reported.add(conversionId + "/" + label + "/" + value + "/" + isRepeatable);
    }
}
