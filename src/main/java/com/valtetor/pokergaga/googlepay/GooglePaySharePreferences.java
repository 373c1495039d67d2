/*
 * Persists purchases as unverified orders in a private SharedPreferences file named "payOrder".
 * Each entry's key is the purchase signature and its value is the compressed original JSON. A
 * single eagerly created instance opens the file through the application context on first use,
 * then reuses one Editor. Every save and remove commits synchronously.
 */
package com.valtetor.pokergaga.googlepay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valtetor.pokergaga.application.PokerGagaApplication;

import java.util.Map;

public class GooglePaySharePreferences {

    private SharedPreferences spf = null;
    private SharedPreferences.Editor editor = null;
    private static GooglePaySharePreferences instance = new GooglePaySharePreferences();

    /**
     * 私有构造函数，单例设计
     */
    private GooglePaySharePreferences() {
    }

    /**
     * 获取单例对象
     */
    public static GooglePaySharePreferences getInstance() {
        return instance;
    }

    public Map<String, ?> getUnverifiedOrder()
    {
        SharedPreferences sp = getSharePreferences();
        // Returns every stored entry; because the file holds only orders, this is the full set of
        // orders not yet removed.
        return sp.getAll();
    }

    private SharedPreferences getSharePreferences() {
        if (spf == null) {
            spf = PokerGagaApplication.getInstance().getSharedPreferences("payOrder", Context.MODE_PRIVATE);
        }

        return spf;
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = getSharePreferences().edit();
        }

        return editor;
    }

    public void saveOrder(String signature,String original)
    {
        getEditor().putString(signature, original);
        // commit writes to disk before returning; its boolean result is ignored.
        getEditor().commit();

    }
    public void removeOrder(String signature){
        getEditor().remove(signature);
        getEditor().commit();
    }

    /**
     * Reads args[0] for every entry, so callers must pass at least one argument.
     */
    public void printAllData(String... args)
    {
        Map<String,?> map = getUnverifiedOrder();
        Log.d("*******************","********打印数据************"+map.size());
        for (Map.Entry<String,?> entry:map.entrySet())
        {
            Log.d("sharePreferencesData","*******"+args[0] + "******key:"+entry.getKey()+"*****value:"+entry.getValue());
        }
    }
}
