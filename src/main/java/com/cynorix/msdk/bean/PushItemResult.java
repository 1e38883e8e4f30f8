/*
 * Carries one clicked push's task id and custom extend, serialized under the push extras' key
 * names.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * A clicked push: its task id and custom extend, under the push extras' names.
 */
public class PushItemResult {
    @SerializedName("msdk_task_id")
    private final String taskId;
    @SerializedName("msdk_custom_extend")
    private final String customExtend;

    public PushItemResult(String taskId, String customExtend) {
        this.taskId = taskId;
        this.customExtend = customExtend;
    }

    /**
     * The output uses the keys msdk_task_id and msdk_custom_extend, and Gson leaves out a null
     * field.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
