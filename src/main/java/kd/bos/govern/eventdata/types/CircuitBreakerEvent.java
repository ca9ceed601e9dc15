/*
 * Defines the circuit breaker root event type and its single leaf for API circuit breaking. The
 * root is a lazily built singleton whose constructor lists the leaf's static instance, and the
 * leaf subclasses the root so its parent name comes from the root's getName. Descriptions are
 * looked up through Resources under the bos-apm project with Chinese default text.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

/**
 * 熔断事件
 */
public class CircuitBreakerEvent implements EventType {
    private static final String PROJECT_NAME = "bos-apm";
    /**
     * Filled in the constructor and extended by addSubTyp; the leaf instance also gets a list of
     * its own through the shared constructor.
     */
    private List<EventType> subTypes = new ArrayList<>(1);

    private CircuitBreakerEvent() {
        subTypes.add(ApiCircuitBreakerEvent.apiCircuitBreakerEvent);
    }

    public static CircuitBreakerEvent getInstance() {
        return Holder.circuitBreakerEvent;
    }

    /**
     * Builds the root on the first getInstance call, not when the subtype loads this class, so the
     * subtype's instance is set when the root reads it.
     */
    private static class Holder {
        private static final CircuitBreakerEvent circuitBreakerEvent = new CircuitBreakerEvent();
    }

    @Override
    public String getName() {
        return "CircuitBreakerEvent";
    }

    @Override
    public String getParentName() {
        // An empty parent name marks a root; EventData then records "" as the first event type.
        return "";
    }

    @Override
    public String getDesc() {
        return Resources.get(PROJECT_NAME, "CircuitBreakerEvent", "熔断事件");
    }

    @Override
    public List<EventType> getSubTypes() {
        return subTypes;
    }

    @Override
    public void addSubTyp(EventType eventType) {
        subTypes.add(eventType);
    }

    public static class ApiCircuitBreakerEvent extends CircuitBreakerEvent {

        private static ApiCircuitBreakerEvent apiCircuitBreakerEvent = new ApiCircuitBreakerEvent();

        public static ApiCircuitBreakerEvent getInstance() {
            return apiCircuitBreakerEvent;
        }

        private ApiCircuitBreakerEvent() {
            super();
        }

        @Override
        public String getParentName() {
            // Calls the root's getName directly, so this is "CircuitBreakerEvent".
            return super.getName();
        }

        @Override
        public String getName() {
            return "ApiCircuitBreakerEvent";
        }

        @Override
        public String getDesc() {
            return Resources.get(PROJECT_NAME, "ApiCircuitBreakerEvent", "API熔断");
        }

        @Override
        public List<EventType> getSubTypes() {
            return null;
        }
    }
}
