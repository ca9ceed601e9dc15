/*
 * Defines the rate-limit root event type and its three leaves for API, function and component
 * limits. The root is built lazily through Holder on the first getInstance call and lists each
 * leaf's static instance in the order API, function, component. Each leaf extends the root,
 * reports the root's name as its parent and returns null subtypes, so the tree is two levels deep.
 * EventDataReporter counts events whose first type equals this root's name.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * 限流事件
 */
public class LimitEvent implements EventType {

    private static final String PROJECT_NAME = "bos-apm";

    /**
     * Each leaf also runs this constructor through super(), so leaf instances carry a list of
     * their own, which their getSubTypes hides by returning null.
     */
    private List<EventType> subTypes = new ArrayList<>(3);

    private LimitEvent() {
        // While the leaves initialize one another through this constructor, some of their reads
        // see null; the root's reads come after each leaf's static field is set, so its list holds
        // all three.
        subTypes.add(ApiLimitEvent.apiLimitEvent);
        subTypes.add(FunctionLimitEvent.functionLimitEvent);
        subTypes.add(ComponentLimitEvent.componentLimitEvent);
    }

    public static LimitEvent getInstance() {
        return Holder.limitEvent;
    }

    /**
     * Builds the root on the first getInstance call, not when a subtype loads this class, so every
     * subtype's instance is set when the root reads it.
     */
    private static class Holder {
        private static final LimitEvent limitEvent = new LimitEvent();
    }

    @Override
    public String getParentName() {
        return "";
    }

    @Override
    public String getName() {
        return "LimitEvent";
    }

    @Override
    public String getDesc() {
        return Resources.get(PROJECT_NAME, "LimitEvent", "限流事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }

    @Override
    public void addSubTyp(EventType eventType) {
        subTypes.add(eventType);
    }

    public static class ApiLimitEvent extends LimitEvent {

        private static ApiLimitEvent apiLimitEvent = new ApiLimitEvent();

        public static ApiLimitEvent getInstance() {
            return apiLimitEvent;
        }

        private ApiLimitEvent() {
            super();
        }

        @Override
        public String getName() {
            return "ApiLimitEvent";
        }

        @Override
        public String getParentName() {
            // super.getName() calls LimitEvent's version directly, not this override, so the
            // parent name is "LimitEvent".
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ApiLimitEvent", "API限流");
        }

        @Override
        public List<EventType> getSubTypes() {
            // Null marks a leaf, with no further level below it.
            return null;
        }
    }

    public static class FunctionLimitEvent extends LimitEvent {
        private static FunctionLimitEvent functionLimitEvent = new FunctionLimitEvent();

        public static FunctionLimitEvent getInstance() {
            return functionLimitEvent;
        }

        private FunctionLimitEvent() {
            super();
        }

        @Override
        public String getName() {
            return "FunctionLimitEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "FunctionLimitEvent", "功能限流");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

    public static class ComponentLimitEvent extends LimitEvent {

        private static ComponentLimitEvent componentLimitEvent = new ComponentLimitEvent();

        public static ComponentLimitEvent getInstance() {
            return componentLimitEvent;
        }

        private ComponentLimitEvent() {
            super();
        }

        @Override
        public String getName() {
            return "ComponentLimitEvent";
        }

        @Override
        public String getParentName() {
            return super.getName();
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ComponentLimitEvent", "组件限流");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }

}
