/*
 * Classifies URLs loaded in web pages: the ad checks do case-insensitive substring matching
 * against a host list loaded once from resources, and isOpenTaobao sorts shopping links into
 * coupon, item, or other.
 */
package com.quavatra.base.util;

import com.quavatra.base.BaseApplication;
import com.quavatra.base.R;

/**
 * 网页广告过滤与淘宝链接识别。广告域名列表在 R.array.ad_block_hosts。
 */
public class ADFilterTool {

    /**
     * Loaded lazily on the first isAd call and kept for the life of the process.
     */
    private static String[] adHosts;

    private static boolean isAd(String url) {
        if (url == null) {
            return false;
        }
        if (adHosts == null) {
            adHosts = BaseApplication.applicationContext.getResources().getStringArray(R.array.ad_block_hosts);
        }
        // Only the URL is lower-cased, and the match is a substring test, so a host entry matches
        // anywhere in the URL, including its path or query.
        String lower = url.toLowerCase();
        for (String host : adHosts) {
            if (lower.contains(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 不是广告请求时返回 true（可以正常加载）
     */
    public static boolean isNoAd(String url) {
        return !isAd(url);
    }

    /**
     * 红包页里的请求：不是广告请求时返回 true（可以正常加载）
     */
    public static boolean isOpenRedbag(String url) {
        // Gives the same answer as isNoAd.
        return !isAd(url);
    }

    /**
     * 淘宝/天猫链接：领券页返回 2，商品页返回 1，其他返回 -1
     */
    public static int isOpenTaobao(String url) {
        if (url == null) {
            return -1;
        }
        String lower = url.toLowerCase();
        // This test runs before the item test, so a URL that contains both an item host and the
        // word "coupon" together with "taobao.com" returns 2, not 1.
        if (lower.contains("uland.taobao.com") || lower.contains("market.m.taobao.com")
                || (lower.contains("taobao.com") && lower.contains("coupon"))) {
            return 2;
        }
        if (lower.contains("item.taobao.com") || lower.contains("detail.tmall.com")
                || lower.contains("s.click.taobao.com") || lower.contains("detail.m.tmall.com")
                || lower.contains("h5.m.taobao.com")) {
            return 1;
        }
        return -1;
    }
}
