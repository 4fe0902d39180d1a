/*
 * Shows toast messages through one shared Toast built by init. Text and duration are posted as a
 * Message to a handler that updates and shows that Toast, so callers on any thread reach the
 * handler's thread.
 */
package com.jalreza.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ToastUtil {

    private static  Context context;
    private static  Object synObj = new Object();
    private static  Toast toast;
    /**
     * 初始化弹出框
     * @param context
     */
    public static void init(Context context){
        // Needs a non-null context before any message is handled, since the handler uses toast and
        // the resource overload uses context.
        ToastUtil.context = context;
        if(context != null){
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
    }
    /**
     * The no-argument constructor binds to the looper of the thread that loads this class.
     */
    private static final Handler HANDLER = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            synchronized (synObj) {
                toast.setText((String) msg.obj);
                toast.setDuration(msg.arg1);
                toast.show();
            }
        }
    };

    public static void showMessage(String msg){
        showMessage(msg, Toast.LENGTH_SHORT);
    }

    public static void showMessage(int resId){
        showMessage(resId, Toast.LENGTH_SHORT);
    }

    public static void showMessage(String msg, int len){
        if(EmptyUtils.isEmpty(msg)){
            return;
        }
        Message message = HANDLER.obtainMessage();
        // arg1 carries the duration and obj the text.
        message.arg1 = len;
        message.obj = msg;
        HANDLER.sendMessage(message);
    }

    public static void showMessage(int resId, int len){
        Message message = HANDLER.obtainMessage();
        message.arg1 = len;
        message.obj = context.getString(resId);
        HANDLER.sendMessage(message);
    }
}
