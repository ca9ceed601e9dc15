/*
 * Defines the multi-tenant resource root event type and four leaves: tenant quota exhausted,
 * thread pool overflow, timed-out thread release and thread pool rejection, going by their default
 * descriptions. The root is built lazily through Holder on the first getInstance call and lists
 * each leaf's static instance in that order. Every leaf extends the root, reports the root's name
 * as its parent through super.getName() and returns null subtypes. Descriptions come from
 * Resources under the bos-apm project, with the Chinese text as default.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * 多租户资源隔离事件
 */
public class MultiTenantResourceEvent implements EventType {

    private static final String PROJECT_NAME = "bos-apm";

    /**
     * Capacity 1 is only an initial size; the constructor adds four entries and addSubTyp may add
     * more.
     */
    private List<EventType> subTypes = new ArrayList<>(1);

    @Override
    public String getParentName() {
        return "";
    }

    @Override
    public String getName() {
        return "MultiTenantResourceEvent";
    }

    @Override
    public String getDesc() {
        return Resources.get(PROJECT_NAME, "MultiTenantResourceEvent", "多租户资源隔离事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }

    /**
     * Appends without checking for duplicates, so adding a type twice lists it twice.
     */
    @Override
    public void addSubTyp(EventType eventType) {
        subTypes.add(eventType);
    }

    /**
     * Also runs for every leaf through super(); reading a leaf's static field while that leaf's
     * class is still initializing yields null, so leaf instances hold partial lists, but the root
     * built from Holder sees all four set.
     */
    private MultiTenantResourceEvent() {
        subTypes.add(OverBorrowEvent.overBorrowEvent);
        subTypes.add(OverflowEvent.overflowEvent);
        subTypes.add(ThreadReleaseEvent.threadReleaseEvent);
        subTypes.add(ThreadPoolRejectEvent.threadPoolRejectEvent);
    }

    public static MultiTenantResourceEvent getInstance() {
        return Holder.eventInstance;
    }

    /**
     * Builds the root on the first getInstance call, not when a subtype loads this class, so every
     * subtype's instance is set when the root reads it.
     */
    private static class Holder {
        private static final MultiTenantResourceEvent eventInstance = new MultiTenantResourceEvent();
    }

    public static class OverBorrowEvent extends MultiTenantResourceEvent {
        private static OverBorrowEvent overBorrowEvent = new OverBorrowEvent();

        public static OverBorrowEvent getInstance() {
            return overBorrowEvent;
        }

        private OverBorrowEvent() {
            super();
        }

        @Override
        public String getName() {
            return "OverBorrowEvent";
        }

        @Override
        public String getParentName() {
            // Resolves to "MultiTenantResourceEvent" because super.getName() skips this class's
            // override.
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "OverBorrowEvent", "租户配额耗尽");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    public static class OverflowEvent extends MultiTenantResourceEvent {
        private static OverflowEvent overflowEvent = new OverflowEvent();

        public static OverflowEvent getInstance() {
            return overflowEvent;
        }

        private OverflowEvent() {
            super();
        }

        @Override
        public String getName() {
            return "OverflowEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "OverflowEvent", "线程池溢出");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    public static class ThreadReleaseEvent extends MultiTenantResourceEvent {
        private static ThreadReleaseEvent threadReleaseEvent = new ThreadReleaseEvent();

        public static ThreadReleaseEvent getInstance() {
            return threadReleaseEvent;
        }

        private ThreadReleaseEvent() {
            super();
        }

        @Override
        public String getName() {
            return "ThreadReleaseEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ThreadReleaseEvent", "超时线程释放");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    public static class ThreadPoolRejectEvent extends MultiTenantResourceEvent {
        /**
         * Built when this class first initializes, for example on its getInstance call or when the
         * root constructor reads it.
         */
        private static ThreadPoolRejectEvent threadPoolRejectEvent = new ThreadPoolRejectEvent();

        public static ThreadPoolRejectEvent getInstance() {
            return threadPoolRejectEvent;
        }

        private ThreadPoolRejectEvent() {
            super();
        }

        @Override
        public String getName() {
            return "ThreadPoolRejectEvent";
        }

        @Override
        public String getParentName() {
            // Gives "MultiTenantResourceEvent", so EventData records that as the first event type
            // and "ThreadPoolRejectEvent" as the second.
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ThreadPoolRejectEvent", "线程池拒绝");
        }

        @Override
        public List<EventType> getSubTypes() {
            // Null marks a leaf, with no level below it.
            return null;
        }
    }
}
