/*
 * Bridges the raw network callback to a typed entity. Bytes are parsed into the held entity, which
 * is then handed to the subclass's onResult. Any failure goes to onError as either a server or a
 * parse error.
 */
package com.belvaren.android.utils.data;

import android.content.Context;

import com.belvaren.mshopping.network.AsyncTask;

public abstract class JsonTask<T extends JsonEntity> implements AsyncTask {

    public static final boolean DEBUG = false;
    public static String TAG = "JsonTask";

    private T entity;
    private Context context;

    public JsonTask(final Context context, final T entity) {
        this.entity = entity;
        this.context = context;
    }

    public JsonTask() {
    }

    @Override
    public void onResult(byte[] result) {
        try {
            entity.parse(context, result);
            // Runs only after parse succeeds; an exception thrown by the subclass handler is also
            // caught below and classified the same way.
            onResult(entity);
        } catch (Exception e) {
            if (e instanceof NullPointerException)
                onError(JsonEntity.NOT_RESPOND_ERROR, e);//不存在返回数据，则访问服务器的时候，出现的错误
            else
                onError(JsonEntity.PARSE_ERROR, e);//访问服务器返回数据，解析调用parse方法的时候，出现的错误
        }
    }

    public abstract void onResult(T entity);
}
