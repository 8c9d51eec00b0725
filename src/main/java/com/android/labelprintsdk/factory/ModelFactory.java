/*
 * Builds the data-model implementation for a requested model type, as set in the app's config.ini
 * asset. The simple name of the class passed in is the key, and its value is the full class name
 * to load and instantiate. Any failure is printed and yields null.
 */
package com.android.labelprintsdk.factory;

import android.content.Context;

import com.brabevia.kmlib.kmprintsdk.model.dataModel.BaseDataModel;

import java.io.InputStream;
import java.util.Properties;

/**
 * 生成器工厂
 */
public class ModelFactory {
    public static BaseDataModel getModel(Context context, Class<? extends BaseDataModel> clazz) {
        BaseDataModel baseDataModel = null;
        InputStream in = null;    //读取配置文件
        try {
            in = context.getAssets().open("config.ini");
            Properties properties = new Properties();
            properties.load(in);
            String model = clazz.getSimpleName();
            // For a class named FooModel the key is "FooModel"; its value must be a loadable class
            // name.
            String beanName = properties.getProperty(model);
            Class beanClass = Class.forName(beanName);
            // newInstance needs an accessible no-argument constructor.
            baseDataModel = (BaseDataModel) beanClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed even after a failure, and errors on close are ignored.
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return baseDataModel;
    }
}
