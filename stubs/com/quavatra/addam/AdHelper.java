// Stand-in for com.quavatra.addam.AdHelper (the maker's ad helper library, not published): holds
// the GDT banner position id the app hands to the ad SDK. No ads are shown by this build.
package com.quavatra.addam;

public class AdHelper {
    public static String gdt_banner_id = "";
}
