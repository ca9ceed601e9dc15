/*
 * Base of reported records; storage reporters read each record's fields as the map from data2map.
 */
package kd.bos.govern;

import java.util.Map;

/**
 * 上报数据的基类，存储上报器通过data2map取得字段
 */
public abstract class GovernPoJo {

    public abstract Map<String, Object> data2map();
}
