/*
 * Plain holder for one search keyword with its user, app package and version.
 */
package com.quavatra.forum.model;

import com.avos.avoscloud.AVUser;

/**
 * 用户搜索关键字
 */
public class SearchKeyWordModel {
    public String keyWord;
    public String packageName;
    public String version;
    public AVUser user;
}
