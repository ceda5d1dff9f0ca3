/*
 * Checks whether a given user is the logged-in user by comparing object ids.
 */
package com.quavatra.Tool;

import com.avos.avoscloud.AVUser;

public class ForumUserCenterHelper {

    public static boolean isMe(AVUser otherUser) {
        AVUser user = AVUser.getCurrentUser();
        // It returns false when nobody is logged in or no user is passed.
        if(user == null || otherUser == null) return false;
        String oId = otherUser.getObjectId();
        String myOid = user.getObjectId();
        if(myOid.equals(oId)) {
            return true;
        }
        return false;
    }

}
