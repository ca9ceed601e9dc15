/*
 * Holds the list of root event types: the four built-in roots go in first, then any EventType
 * providers found by ServiceLoader that report at least one subtype. All of this runs once, in the
 * static initializer, which init() exists to trigger; getAllFirstEventType hands out the result.
 */
package kd.bos.govern.eventdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.govern.eventdata.types.CircuitBreakerEvent;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.govern.eventdata.types.TerminationEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件管理类
 *
 */
public class EventTypeManager {

    private static final Logger logger = LoggerFactory.getLogger(EventTypeManager.class);

    private static final List<EventType> firstEventType = new ArrayList<>(4);

    static {
        //内置一级事件，其余一级事件通过ServiceLoader加载(须有子类型)
        firstEventType.add(LimitEvent.getInstance());
        firstEventType.add(TerminationEvent.getInstance());
        firstEventType.add(CircuitBreakerEvent.getInstance());
        firstEventType.add(MultiTenantResourceEvent.getInstance());

        // A provider that fails to load is logged and skipped, since a ServiceConfigurationError
        // from next() is an Error and falls into the catch; providers with null or empty subtypes
        // only get a warning.
        ServiceLoader<EventType> serviceLoader = ServiceLoader.load(EventType.class);
        Iterator<EventType> itr = serviceLoader.iterator();
        while (itr.hasNext()) {
            try {
                EventType eventType = itr.next();
                List<EventType> subTypes = eventType.getSubTypes();
                if (subTypes != null && subTypes.size() > 0) {
                    firstEventType.add(eventType);
                    logger.info("EventTypeManager serviceLoader successfully loaded class: " + eventType.getClass().getName());
                } else {
                    logger.warn("The eventType class {} has no subtypes,loading failed", eventType.getClass().getName());
                }
            } catch (Exception | Error e) {
                logger.error("Load eventType class failed,errorMessage:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Empty body; calling it forces the static block above to run if it has not run yet.
     */
    public static void init() {
    }


    /**
     * Returns the shared list itself, so a change made by one caller is seen by every other
     * caller.
     */
    public static List<EventType> getAllFirstEventType() {
        return firstEventType;
    }

}
