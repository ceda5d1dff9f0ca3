/*
 * Copies locally stored cycle records, day entries, weights, monthly history and orders to AVOS
 * cloud tables, and writes each cloud object id back into the local database through CommDao. Each
 * batch upload reads unsent rows and builds one AVObject per row in the same order. It saves them
 * in one background call, and in the callback pairs local row i with cloud object i to store the
 * id and the sent flag. When a batch save fails with a duplicate-value error, an OR query finds
 * the existing cloud rows by user and key and copies their ids onto the matching objects before
 * the local rows are rewritten. Every method except addOrderRecord makes no cloud call unless
 * RhythmUserCenter reports a logged-in user.
 */
package com.quavatra.anquanqi.common;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.quavatra.anquanqi.model.DateModel;
import com.quavatra.anquanqi.model.HistoryModel;
import com.quavatra.anquanqi.model.OrderRecord;
import com.quavatra.anquanqi.model.RhythmRecord;
import com.quavatra.anquanqi.utils.RhythmNetUtil;
import com.quavatra.base.db.CommDao;
import com.quavatra.base.db.WeightModel;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.base.util.ThreadPool;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本地记录与 AVOS 云端之间的同步。
 */
public class RhythmUserCenterHelper {
    /**
     * Cloud table names are the model class's simple name with the "anquanqi_" prefix, so renaming
     * a model class changes which cloud table its rows go to.
     */
    public static final String dateClassName = "anquanqi_"+DateModel.class.getSimpleName();
    public static final String weightClassName = "anquanqi_"+WeightModel.class.getSimpleName();
    public static final String historyClassName = "anquanqi_"+HistoryModel.class.getSimpleName();

    /**
     * Sends the stored "RHYTHM" value plus at most 100 unsent cycle records whose record_time is
     * not after now. After a successful save, or after a duplicate-value lookup, each local row is
     * rewritten by _id with its cloud id and the sent flag set. Other save errors write nothing
     * locally, so the rows stay unsent in the database and a later call retries them.
     */
    public static void uploadRhythmDate(){
        if(!RhythmUserCenter.getInstance().isLogin()){
            return;
        }

        // The setting is pushed before the record query, whether or not any records are pending.
        RhythmNetUtil.saveValue("RHYTHM", RhythmUtil.getValue("RHYTHM"));

        try {
            // The le filter on the current time skips records dated in the future; limit(100) caps
            // the batch, so 250 pending rows need three calls (100, 100, 50).
            final List<RhythmRecord> rhythmRecordList = CommDao.queryWhere(RhythmRecord.class).limit(100L).where().eq("hasUpLoaded", false).and().le("record_time", System.currentTimeMillis()).query();

            final List<AVObject> cloudList = new ArrayList<AVObject>();
            for (int i = 0; i < rhythmRecordList.size(); i++) {
                RhythmRecord rhythmRecord = rhythmRecordList.get(i);
                // Only the in-memory object changes here; the database keeps false until a save
                // callback writes the row back.
                rhythmRecord.hasUpLoaded = true;

                // This is always a new cloud object, never one bound to a stored objectId, so
                // re-sending a record asks the server to insert it again.
                AVObject obj = new AVObject("anquanqi_"+RhythmRecord.class.getSimpleName());
                obj.put("record_time", rhythmRecord.record_time);
                obj.put("id",rhythmRecord._id);
                obj.put("hasUpLoaded",true);

                // The user pointer, together with record_time, is the key that the duplicate
                // lookup below and deleteRhythmRecord use to find this row.
                AVUser user = AVUser.getCurrentUser();
                obj.put("user",user);

                cloudList.add(obj);
            }
            // An empty batch makes no cloud call at all.
            if (cloudList.size() > 0) {
                AVObject.saveAllInBackground(cloudList,new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e == null){
                            //成功
                            for(int i=0;i<rhythmRecordList.size();i++){
                                // Index i of rhythmRecordList and cloudList refers to the same
                                // record because the build loop appended exactly one object per
                                // record, in order; the local row is rewritten where _id matches.
                                rhythmRecordList.get(i).objectId = cloudList.get(i).getObjectId();
                                rhythmRecordList.get(i).hasUpLoaded = true;
                                Map<String,Object> params = new HashMap<String, Object>();
                                params.put("_id", rhythmRecordList.get(i)._id);
                                CommDao.createOrUpdateModel(rhythmRecordList.get(i),params);
                            }
                        }else{
                            //有错误
                            if(e.getCode()==AVException.DUPLICATE_VALUE){
                                //需要先获取objectID,然后再更新数据
                                List<AVQuery<AVObject>> avlists = new ArrayList<AVQuery<AVObject>>();
                                // There is one sub-query per record, each matching the current
                                // user and that record's record_time; AVQuery.or joins them so a
                                // single request fetches the batch's existing rows.
                                for (int i = 0; i < rhythmRecordList.size(); i++) {
                                    AVQuery<AVObject> query = new AVQuery<AVObject>("anquanqi_"+RhythmRecord.class.getSimpleName());
                                    query.whereEqualTo("user", AVUser.getCurrentUser());
                                    query.whereEqualTo("record_time",rhythmRecordList.get(i).record_time);
                                    avlists.add(query);
                                }
                                AVQuery<AVObject> q = AVQuery.or(avlists);
                                q.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException avException) {
                                        // Example: with a batch of 3 records and only 2 rows
                                        // found, the size test fails and no ids are copied, yet
                                        // the loop below still stores all 3.
                                        if(avException==null && null != list && list.size() == rhythmRecordList.size()){
                                            for(int i=0;i<list.size();i++){
                                                // Only when the number of matches equals the batch
                                                // size. The lookup returns rows in server order, so
                                                // each id goes to the cloud object of the record with
                                                // the same record_time.
                                                for(int j=0;j<rhythmRecordList.size();j++){
                                                    if(rhythmRecordList.get(j).record_time == list.get(i).getLong("record_time")){
                                                        cloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                    }
                                                }
                                            }
                                        }

                                        //更新数据库
                                        for(int i=0;i<rhythmRecordList.size();i++){
                                            // This runs whether or not the lookup succeeded: each
                                            // record is stored as sent with whatever id its cloud
                                            // object holds at this point. The day and weight
                                            // paths, by contrast, keep their rows unsent.
                                            rhythmRecordList.get(i).objectId = cloudList.get(i).getObjectId();
                                            rhythmRecordList.get(i).hasUpLoaded = true;
                                            Map<String,Object> params = new HashMap<String, Object>();
                                            params.put("_id", rhythmRecordList.get(i)._id);
                                            CommDao.createOrUpdateModel(rhythmRecordList.get(i),params);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        } catch (SQLException e) {
            // Only a failure of the local query reaches here; cloud errors arrive in the callbacks
            // instead.
            e.printStackTrace();
        }

    }

    /**
     * Public entry for the day, weight and history upload. It runs uploadRhythmData on ThreadPool
     * so the local queries stay off the caller's thread; the caller gets no result or completion
     * signal.
     */
    public static void uploadRhythmDataInBackGround(){
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                uploadRhythmData();
            }
        });
    }
    /**
     * 上传数据
     */
    private static void uploadRhythmData(){
        // Three sections run in turn: day entries, weights, then monthly history. Each non-empty
        // one starts its own background save without waiting for the others, so their callbacks
        // may finish in any order.
        if(!RhythmUserCenter.getInstance().isLogin()){
            return;
        }

        try {
            //开经记录表更新 DateModel
            List<DateModel> dateSavelists = CommDao.queryWhere(DateModel.class).limit(100L).where().eq("i_hasUpLoaded", false).query();
            // Day entries: at most 100 rows with i_hasUpLoaded false per call. Their cloud objects
            // sit at the same index as the rows so the callbacks can pair them.
            final List<AVObject> dateCloudList = new ArrayList<AVObject>();
            if (null != dateSavelists) {
                for (int i = 0; i < dateSavelists.size(); i++) {
                    DateModel dateModel = dateSavelists.get(i);
                    dateModel.i_hasUpLoaded = true;//表示已经上传过了

                    AVObject obj = null;
                    // A stored j_objectId binds the object to the existing cloud row, so the save
                    // updates that row; without one the save inserts a new row.
                    if(TextUtils.isEmpty(dateModel.j_objectId)){
                        obj = new AVObject(dateClassName);
                    }else{
                        obj = AVObject.createWithoutData(dateClassName, dateModel.j_objectId);
                    }
                    obj.put("a_dateStr", dateModel.a_dateStr);
                    obj.put("b_rhythm_start", dateModel.b_rhythm_start);
                    obj.put("c_rhythm_end", dateModel.c_rhythm_end);
                    obj.put("d_love", dateModel.d_love);
                    obj.put("e_dictionary", dateModel.e_dictionary);
                    obj.put("f_enjoy", dateModel.f_enjoy);
                    obj.put("id",dateModel._id);
                    obj.put("g_ills", dateModel.g_ills);
                    obj.put("hasUpLoaded",true);
                    obj.put("h_amount", dateModel.h_amount);

                    //增加用户
                    obj.put("userid", RhythmUserCenter.getInstance().getUserId());

                    dateCloudList.add(obj);

                }
            }
            if (dateCloudList.size() > 0) {
                AVObject.saveAllInBackground(dateCloudList,new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e == null){
                            //成功
                            for(int i=0;i<dateSavelists.size();i++){
                                // The params map gives a_dateStr rather than _id as the match
                                // value for createOrUpdateModel, the same key the duplicate lookup
                                // uses.
                                DateModel dateModel = dateSavelists.get(i);
                                dateModel.j_objectId = dateCloudList.get(i).getObjectId();
                                dateModel.i_hasUpLoaded = true;

                                //更新数据库
                                Map<String,Object> params = new HashMap<String, Object>();
                                params.put("a_dateStr", dateModel.a_dateStr);
                                CommDao.createOrUpdateModel(dateModel,params);

                            }
                        }else{
                            //有错误
                            if(e.getCode()==AVException.DUPLICATE_VALUE){
                                //需要先获取objectID,然后再更新数据
                                List<AVQuery<AVObject>> avlists = new ArrayList<AVQuery<AVObject>>();
                                // Looks up the user's existing cloud rows by userid and a_dateStr,
                                // one sub-query per pending entry, joined into one request. Unlike
                                // the cycle path there is no count check, so a partial result is
                                // still applied.
                                for (int i = 0; i < dateSavelists.size(); i++) {
                                    AVQuery<AVObject> query = new AVQuery<AVObject>(dateClassName);
                                    query.whereEqualTo("userid", RhythmUserCenter.getInstance().getUserId());
                                    query.whereEqualTo("a_dateStr",dateSavelists.get(i).a_dateStr);
                                    avlists.add(query);
                                }
                                AVQuery<AVObject> q = AVQuery.or(avlists);
                                q.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException avException) {
                                        if(avException==null && null != list){
                                            for(int i=0;i<list.size();i++){
                                                // The lookup returns rows in server order, so each id
                                                // goes to the cloud object of the same a_dateStr.
                                                // Unmatched objects keep the id they had.
                                                for(int j=0;j<dateSavelists.size();j++){
                                                    if(TextUtils.equals(dateSavelists.get(j).a_dateStr, list.get(i).getString("a_dateStr"))){
                                                        dateCloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                    }
                                                }
                                            }
                                        }

                                        //更新数据库
                                        for(int i=0;i<dateSavelists.size();i++){
                                            DateModel dateModel = dateSavelists.get(i);
                                            // Example: for entries d1 and d2 where only d2's row
                                            // is found, d2 takes that cloud id and d1 keeps its
                                            // previous one. Both are stored unsent, so on the next
                                            // call d2 goes through createWithoutData as an update.
                                            dateModel.j_objectId = dateCloudList.get(i).getObjectId();
                                            // Still unsent: the next upload saves the values to the
                                            // cloud row of the id found here.
                                            dateModel.i_hasUpLoaded = false;

                                            Map<String,Object> params = new HashMap<String, Object>();
                                            params.put("a_dateStr", dateModel.a_dateStr);
                                            CommDao.createOrUpdateModel(dateModel,params);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }



            //体重记录表更新 WeightModel
            List<WeightModel> weightSavelists = CommDao.queryWhere(WeightModel.class).limit(100L).where().eq("c_hasUpLoaded", false).query();
            // Weight entries follow the same steps as day entries, with c_hasUpLoaded and
            // d_objectId as the flag and id and at most 100 rows per call; they also carry the
            // AVUser pointer besides userid.
            final List<AVObject> weightCloudList = new ArrayList<AVObject>();
            if (null != weightSavelists) {
                for (int i = 0; i < weightSavelists.size(); i++) {
                    WeightModel weightModel = weightSavelists.get(i);
                    weightModel.c_hasUpLoaded= true;//表示已经上传过了

                    AVObject obj = null;
                    if(TextUtils.isEmpty(weightModel.d_objectId)){
                        obj = new AVObject(weightClassName);
                    }else{
                        // With a stored d_objectId the save updates that cloud row instead of
                        // inserting one, which is how a row left unsent by the duplicate path
                        // below gets its values through.
                        obj = AVObject.createWithoutData(weightClassName, weightModel.d_objectId);
                    }
                    obj.put("a_dateStr", weightModel.a_dateStr);
                    obj.put("id",weightModel._id);
                    obj.put("hasUpLoaded",true);
                    obj.put("b_weight",weightModel.b_weight);

                    //增加用户
                    obj.put("userid", RhythmUserCenter.getInstance().getUserId());

                    AVUser user = AVUser.getCurrentUser();
                    obj.put("user",user);

                    weightCloudList.add(obj);
                }
            }
            if (weightCloudList.size() > 0) {
                AVObject.saveAllInBackground(weightCloudList,new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if(e == null){
                            //成功
                            for(int i=0;i<weightSavelists.size();i++){
                                // Written back with a_dateStr as the match value, the same key the
                                // duplicate lookup below matches on.
                                WeightModel weightModel = weightSavelists.get(i);
                                weightModel.d_objectId = weightCloudList.get(i).getObjectId();
                                weightModel.c_hasUpLoaded = true;

                                //更新数据库
                                Map<String,Object> params = new HashMap<String, Object>();
                                params.put("a_dateStr", weightModel.a_dateStr);
                                CommDao.createOrUpdateModel(weightModel,params);

                            }
                        }else{
                            //有错误
                            if(e.getCode()==AVException.DUPLICATE_VALUE){
                                //需要先获取objectID,然后再更新数据
                                List<AVQuery<AVObject>> avlists = new ArrayList<AVQuery<AVObject>>();
                                for (int i = 0; i < weightSavelists.size(); i++) {
                                    AVQuery<AVObject> query = new AVQuery<AVObject>(weightClassName);
                                    query.whereEqualTo("userid", RhythmUserCenter.getInstance().getUserId());
                                    query.whereEqualTo("a_dateStr", weightSavelists.get(i).a_dateStr);
                                    avlists.add(query);
                                }
                                AVQuery<AVObject> q = AVQuery.or(avlists);
                                q.findInBackground(new FindCallback<AVObject>() {
                                    @Override
                                    public void done(List<AVObject> list, AVException avException) {
                                        // As for day entries, any partial lookup result is
                                        // applied, and a lookup error skips straight to the
                                        // rewrite loop.
                                        if(avException==null && null != list){
                                            for(int i=0;i<list.size();i++){
                                                // The lookup returns rows in server order, so each id
                                                // goes to the cloud object of the same a_dateStr.
                                                // Unmatched objects keep the id they had.
                                                for(int j=0;j<weightSavelists.size();j++){
                                                    if(TextUtils.equals(weightSavelists.get(j).a_dateStr, list.get(i).getString("a_dateStr"))){
                                                        weightCloudList.get(j).setObjectId(list.get(i).getObjectId());
                                                    }
                                                }
                                            }
                                        }

                                        //更新数据库
                                        for(int i=0;i<weightSavelists.size();i++){
                                            WeightModel weightModel = weightSavelists.get(i);
                                            weightModel.d_objectId = weightCloudList.get(i).getObjectId();
                                            // Still unsent: the next upload saves the values to the
                                            // cloud row of the id found here.
                                            weightModel.c_hasUpLoaded = false;

                                            //更新数据库
                                            Map<String, Object> params = new HashMap<String, Object>();
                                            params.put("a_dateStr", weightModel.a_dateStr);
                                            CommDao.createOrUpdateModel(weightModel, params);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }



            //历史记录表更新 HistoryModel
            List<HistoryModel> historySavelists = CommDao.queryWhere(HistoryModel.class).where().eq("e_hasUpLoaded", false).query();
            // History rows have no 100-row limit, so every unsent month goes in one save. Their
            // objects carry no local id, and the rows are rewritten with a_monthStr as the match
            // value.
            final List<AVObject> historyCloudList = new ArrayList<AVObject>();
            if (null != historySavelists) {
                for (int i = 0; i < historySavelists.size(); i++) {
                    HistoryModel historyModel = historySavelists.get(i);
                    historyModel.e_hasUpLoaded= true;//表示已经上传过了

                    AVObject obj = null;
                    if(TextUtils.isEmpty(historyModel.f_objectId)){
                        obj = new AVObject(historyClassName);
                    }else{
                        obj = AVObject.createWithoutData(historyClassName, historyModel.f_objectId);
                    }
                    obj.put("hasUpLoaded",true);
                    obj.put("a_monthStr",historyModel.a_monthStr);
                    obj.put("b_rhythm_start", historyModel.b_rhythm_start);
                    obj.put("c_rhythm_days",historyModel.c_rhythm_days);
                    obj.put("d_rhythm_cycle",historyModel.d_rhythm_cycle);

                    //增加用户
                    obj.put("userid", RhythmUserCenter.getInstance().getUserId());

                    historyCloudList.add(obj);
                }

                // This save has no error branch: on any failure, duplicate or not, nothing is
                // written locally and the rows stay unsent for the next call.
                if (historyCloudList.size() > 0) {
                    AVObject.saveAllInBackground(historyCloudList,new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e == null){
                                //成功
                                for(int i=0;i<historySavelists.size();i++){
                                    HistoryModel historyModel = historySavelists.get(i);
                                    historyModel.f_objectId = historyCloudList.get(i).getObjectId();
                                    historyModel.e_hasUpLoaded = true;

                                    //更新数据库
                                    Map<String,Object> params = new HashMap<String, Object>();
                                    params.put("a_monthStr", historyModel.a_monthStr);
                                    CommDao.createOrUpdateModel(historyModel,params);

                                }
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            // An exception from the local queries or from building the objects is caught here and
            // not passed to the caller. The sections after the one that threw are skipped for this
            // call.
            e.getMessage();
        }

    }

    /**
     * 删除月经记录
     * @param rhythmRecord
     */
    public static void deleteRhythmRecord(final RhythmRecord rhythmRecord) {
        // Deletes every cloud row of the current user whose record_time equals this record's, the
        // same key the duplicate lookup uses. The callback ignores the result, and the local row
        // is not touched here.
        if(!RhythmUserCenter.getInstance().isLogin()){
            return;
        }

        AVQuery<AVObject> query = new AVQuery<AVObject>("anquanqi_"+RhythmRecord.class.getSimpleName());
        query.whereEqualTo("record_time",rhythmRecord.record_time);
        query.whereEqualTo("user", AVUser.getCurrentUser());
        query.deleteAllInBackground(new DeleteCallback() {
            @Override
            public void done(AVException e) {
            }
        });
    }
    /**
     * 新增月经记录
     * @param rhythmRecord
     */
    public static void addRhythmRecord(final RhythmRecord rhythmRecord){
        // Saves one cycle record as a new cloud row at once instead of waiting for the batch
        // upload. On success the local row, matched by _id, gets the cloud id and the sent flag.
        // On failure it is left as it was, so the batch upload can still pick it up if its stored
        // flag is false.
        if(!RhythmUserCenter.getInstance().isLogin()) return;

        final AVObject recordObj = new AVObject("anquanqi_"+RhythmRecord.class.getSimpleName());
        recordObj.put("record_time", rhythmRecord.record_time);
        recordObj.put("id",rhythmRecord._id);
        recordObj.put("hasUpLoaded",true);

        AVUser user = AVUser.getCurrentUser();
        recordObj.put("user",user);

        recordObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if(e == null){
                    rhythmRecord.hasUpLoaded = true;
                    rhythmRecord.objectId = recordObj.getObjectId();

                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("_id", rhythmRecord._id);
                    CommDao.createOrUpdateModel(rhythmRecord,params);
                }
            }
        });
    }



    /**
     * Saves an order to a cloud table named by the plain simple name, without the "anquanqi_"
     * prefix the other tables use, and with no login check; the user field is whatever
     * AVUser.getCurrentUser returns. A successful save writes the cloud id and sent flag back to
     * the local row by _id, and a failed one changes nothing.
     */
    public static void addOrderRecord(final OrderRecord orderRecord){
        final AVObject orderObj = new AVObject(OrderRecord.class.getSimpleName());
        orderObj.put("id",orderRecord._id);
        orderObj.put("hasUpLoaded",true);
        orderObj.put("recordTime",orderRecord.recordTime);
        orderObj.put("orderType",orderRecord.orderType);
        orderObj.put("orderFee",orderRecord.orderFee);
        orderObj.put("orderInfo",orderRecord.orderInfo);
        orderObj.put("outTradeNo",orderRecord.outTradeNo);
        orderObj.put("orderFrom",orderRecord.orderFrom);

        AVUser user = AVUser.getCurrentUser();
        orderObj.put("user",user);

        orderObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if(e == null){
                    orderRecord.hasUpLoaded = true;
                    orderRecord.objectId = orderObj.getObjectId();

                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("_id", orderRecord._id);
                    CommDao.createOrUpdateModel(orderRecord,params);
                }
            }
        });
    }

}
