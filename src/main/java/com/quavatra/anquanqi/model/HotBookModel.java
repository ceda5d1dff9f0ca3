/*
 * Plain Serializable holder with public string fields and no behavior, so it can be passed in
 * Intents.
 */
package com.quavatra.anquanqi.model;

import java.io.Serializable;

/**
 * 日历页推荐的一本书：云端 HotBookModel 表的一行。
 */
public class HotBookModel implements Serializable {

    public String objectId;
    public String title;
    public String des;
    public String pic;
    public String url;
}
