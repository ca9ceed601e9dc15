/*
 * Checks the tree that EventTypeManager builds. The first four roots come in this order: limit,
 * termination, circuit breaker, multi-tenant resource. Each root lists the matching subtype from
 * the first list as its first child, and every child names its root as its parent.
 */
package kd.bos.govern.eventdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.govern.eventdata.types.CircuitBreakerEvent;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.govern.eventdata.types.MultiTenantResourceEvent;
import kd.bos.govern.eventdata.types.TerminationEvent;

class EventTypeTreeTest {

    @Test
    void subtypeLoadedBeforeItsRootIsListedUnderIt() {
        // These subtype instances are referenced before their roots, so the tree must not depend
        // on which class loads first.
        List<EventType> first = Arrays.asList(LimitEvent.ApiLimitEvent.getInstance(),
                TerminationEvent.WebAutoTimeoutEvent.getInstance(),
                CircuitBreakerEvent.ApiCircuitBreakerEvent.getInstance(),
                MultiTenantResourceEvent.OverBorrowEvent.getInstance());
        List<EventType> roots = Arrays.asList(LimitEvent.getInstance(), TerminationEvent.getInstance(),
                CircuitBreakerEvent.getInstance(), MultiTenantResourceEvent.getInstance());
        assertEquals(roots, EventTypeManager.getAllFirstEventType().subList(0, 4));
        for (int i = 0; i < roots.size(); i++) {
            // assertSame shows the tree holds the singleton instances themselves, not copies.
            assertSame(first.get(i), roots.get(i).getSubTypes().get(0));
            for (EventType sub : roots.get(i).getSubTypes()) {
                assertEquals(roots.get(i).getName(), sub.getParentName());
            }
        }
    }
}
