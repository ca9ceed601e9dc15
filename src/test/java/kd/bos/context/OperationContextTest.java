/*
 * Checks that OperationContext is held per thread. A context set on the test thread cannot be seen
 * from a new thread, and setting a copy there leaves the test thread's own context in place. The
 * copy carries all six fields, and remove() clears the context.
 */
package kd.bos.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class OperationContextTest {

    @Test
    void contextIsSeenOnlyOnItsThreadAndACopyCarriesItsFields() throws Exception {
        OperationContext ctx = new OperationContext();
        ctx.setAppId("app");
        ctx.setFormId("form");
        ctx.setFormName("Form");
        ctx.setOpKey("save");
        ctx.setOpMethod("click");
        ctx.setTenantId("tenant");
        OperationContext.set(ctx);
        OperationContext copy = ctx.copy();

        // Starts as non-null, so reading null afterwards proves the other thread found no context.
        AtomicReference<OperationContext> unset = new AtomicReference<>(ctx);
        AtomicReference<OperationContext> set = new AtomicReference<>();
        Thread other = new Thread(() -> {
            unset.set(OperationContext.get());
            OperationContext.set(copy);
            set.set(OperationContext.get());
        });
        other.start();
        // join() makes the other thread's writes visible before the asserts run.
        other.join();

        assertNull(unset.get());
        assertSame(ctx, OperationContext.get());
        OperationContext seen = set.get();
        assertEquals("app|form|Form|save|click|tenant", seen.getAppId() + "|" + seen.getFormId() + "|"
                + seen.getFormName() + "|" + seen.getOpKey() + "|" + seen.getOpMethod() + "|" + seen.getTenantId());
        OperationContext.remove();
        assertNull(OperationContext.get());
    }
}
