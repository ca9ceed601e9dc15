/*
 * Names one node of a two-level event type tree: leaves report their root through getParentName,
 * roots list leaves through getSubTypes.
 */
package kd.bos.govern.eventdata;

import java.util.List;

/**
 * 事件类型
 */
public interface EventType {

    /**
     * 父类型的name
     */
    String getParentName();

    /**
     * 当前类型的name
     */
    String getName();

    /**
     * 当前类型的描述
     */
    String getDesc();

    /**
     * 子集
     */
    List<EventType> getSubTypes();

    default void addSubTyp(EventType eventType) {
    }
}
