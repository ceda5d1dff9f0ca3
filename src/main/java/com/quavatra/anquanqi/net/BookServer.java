/*
 * Loads one HotBookModel from the AVQuery class named after HotBookModel's simple class name and
 * passes it to the listener. The query is limited to one row with no ordering set and runs in the
 * background; the first object's id and its title, des, pic and url strings fill the model. On
 * error the listener gets null with the exception; with no rows it gets null and a null exception.
 */
package com.quavatra.anquanqi.net;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.quavatra.anquanqi.model.HotBookModel;

import java.util.List;

public class BookServer {

    public interface IForumDataListener<T>{
        void onData(T data, AVException e);
    }

    /**
     * The listener must be non-null, since every path calls it.
     */
    public static void getCalendarShowBook(final IForumDataListener<HotBookModel> listener){
        AVQuery<AVObject> query = new AVQuery<>(HotBookModel.class.getSimpleName());
        query.limit(1);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){
                    if (list == null || list.size() == 0){
                        listener.onData(null,e);
                        return;
                    }
                    HotBookModel model = new HotBookModel();
                    model.objectId = list.get(0).getObjectId();
                    model.title = list.get(0).getString("title");
                    model.des = list.get(0).getString("des");
                    model.pic = list.get(0).getString("pic");
                    model.url = list.get(0).getString("url");
                    listener.onData(model,e);
                }else{
                    listener.onData(null,e);
                }
            }
        });
    }
}
