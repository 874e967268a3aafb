/*
 * Posts a coin-grant request whose form is built by reflection from the public fields of
 * AddCoinParams. It is sent through HttpLite to a host picked once, at class load, from the build
 * flag.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TaskModel {

    private static String HOST_TEST = "http://test-backend.example/task/add_coin";
    private static String HOST_PRD = "https://prod-api.example/task/add_coin";
    private static String HOST = CoreConstant.UNSTABLE_VERSION ? HOST_TEST : HOST_PRD;

    /**
     * Posts each field of params that is set, under its own name.
     */
    public void addCoin(AddCoinParams params, HttpLite.HttpCallback<ResponseBody> callback) {
        Map<String, Object> form = new HashMap<>();
        try {
            // getFields lists only public fields, in no guaranteed order. A new public field is
            // sent under its Java name with no other change.
            for (Field field : AddCoinParams.class.getFields()) {
                Object value = field.get(params);
                // Only null strings are left out. The int fields are boxed and always sent, so a
                // coin of zero still goes out as 0.
                if (value != null) {
                    form.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        HttpLite.get().doPost(HOST, form, callback);
    }

    public static class AddCoinParams {

        public String searchId;
        public String memberid;
        public int new_coin;
        public int coin;
        public int resourceType;
        public int moduleId;
        public int resourceId;
        public String extra;
    }
}
