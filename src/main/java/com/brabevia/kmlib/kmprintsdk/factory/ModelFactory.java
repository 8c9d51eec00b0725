/*
 * Builds a data-model object by reflection. It reads the assets file config.ini as Java
 * properties, looks up the requested class's simple name as the key, and instantiates the fully
 * qualified class name stored there through its no-argument constructor.
 */
package com.brabevia.kmlib.kmprintsdk.factory;

import android.content.Context;

import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;

import java.io.InputStream;
import java.util.Properties;

/**
 * 工厂类
 */

public class ModelFactory {

    public static BaseDataModel getModel(Context context, Class<? extends BaseDataModel> cls) {
        BaseDataModel dataModel = null;
        InputStream is = null;
        try {
            /*获取Assets配置文件*/
            is = context.getAssets().open("config.ini");
            Properties properties = new Properties();
            properties.load(is);
            // 在配置文件中，以 "类简单名 = 完整类名" 的形式书写
            String clsName = properties.getProperty(cls.getSimpleName());
            // 利用反射创建 Model 对象
            dataModel = (BaseDataModel) Class.forName(clsName).newInstance();
        } catch (Exception e) {
            // Any failure is only printed, so the method returns null. Failures include a missing
            // asset, a missing key (Class.forName rejects null), an unknown class or a failed
            // construction.
            e.printStackTrace();
        } finally {
            // Errors while closing the stream are ignored, so they never replace the result.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
        return dataModel;
    }
}
