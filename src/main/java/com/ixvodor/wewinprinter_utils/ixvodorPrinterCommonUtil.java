/*
 * Returns an application context: an Application is returned unchanged, any other context is asked
 * for its application context, and null input or a thrown exception gives null.
 */
package com.ixvodor.wewinprinter_utils;

import android.app.Application;
import android.content.Context;

public class ixvodorPrinterCommonUtil {

    /**
     * 获取程序上下文
     * @param context 上下文
     * @return 返回上下文
     */
    public static Context getApplicationContext(Context context){
        Context applicationContext = null;
        if (context != null){
            if (context instanceof Application){
                applicationContext = context;
            } else {
                try{
                    applicationContext = context.getApplicationContext();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        return applicationContext;
    }

}
