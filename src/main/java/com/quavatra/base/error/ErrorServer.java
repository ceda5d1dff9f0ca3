/*
 * Reports errors to the AVOSCloud backend. saveLoginError copies its arguments into an ErrorModel.
 * A ThreadPool task then saves an AVObject named after that class, holding those fields plus the
 * package name. saveAdError does nothing.
 */
package com.quavatra.base.error;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.ThreadPool;

/**
 * 广告插入请求的访问后台及其他请求访问后台异常的信息
 */
public class ErrorServer {

	public interface IForumDataListener<T> {
		void onData(T result, AVException avException);
	}

	public static void saveAdError(String type, int code, String result) {

	}

	public static void saveLoginError(String type, int code, String result) {
		// The final local lets the Runnable read these values after the method returns.
		final ErrorModel errorModel = new ErrorModel();
		errorModel.code = code;
		errorModel.result = result;
		errorModel.type = type;

		ThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				{
					AVObject errorObject = new AVObject(ErrorModel.class.getSimpleName());
					errorObject.put("code", errorModel.code);
					errorObject.put("result", errorModel.result);
					errorObject.put("type", errorModel.type);
					errorObject.put("package_name", CommonData.PACKAGENAME);

					errorObject.saveInBackground();
				}
			}
		});
	}
}
