/*
 * Checks the per-request audit. Items read from the audit.items property count calls made through
 * Audit.audit or auditDirect. Audit.finallyAudit then throws OverCostException for items that are
 * over their limits and marked throw, or, with audit.showmessage.enable on, leaves the text for
 * getShowMessage. Each test first binds a RequestContext with a trace id, and afterwards clears it
 * and calls Audit.reset(), so counts do not carry from one test to the next. The tests also cover
 * which names isEnable accepts, the inner config, how CostItem parses a line, and the stacks kept
 * in detail mode.
 */
package kd.bos.audit;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

class AuditTest {

	/**
	 * Items are split on ';', newline or carriage return. The redis item has a times value that is
	 * not a number, and the tests expect it to be skipped while the other three load.
	 */
	private static final String ITEMS = "db_cost:times=1,throw=true;sql_null_filter:cost=5\nredis:times=x\r"
			+ "dlock_cost:times=1,immediately=true";

	static {
		// These are set in a static block, so they are in place before any test runs.
		System.setProperty("audit.enable", "true");
		System.setProperty("audit.items", ITEMS);
	}

	@BeforeEach
	void bindRequest() {
		// Throw mode is the default for each test; the message-mode tests turn message mode on
		// themselves.
		ConfigurationUtil.setProperty("audit.showmessage.enable", "false");
		RequestContext rc = new RequestContext();
		rc.setTraceId("trace-1");
		RequestContext.set(rc);
	}

	@AfterEach
	void unbindRequest() {
		RequestContext.set(null);
		// Resets the audit state so the next test does not start with this test's counts.
		Audit.reset();
	}

	/**
	 * Opens and closes one audited block, which counts as one call for each named item.
	 */
	private static void runAudited(String names) {
		try (Auditable a = Audit.audit(names, "select 1")) {
			// the audited block
		}
	}

	@Test
	void finallyAuditThrowsForTheItemPastItsLimit() {
		runAudited("db_cost");
		runAudited("db_cost");

		OverCostException e = assertThrows(OverCostException.class, Audit::finallyAudit);
		assertTrue(e.getMessage().startsWith("[traceId=trace-1]"), e.getMessage());
		// Two calls against times=1 give "times 2 > 1" with the excess "(+1)", and the entry is
		// numbered from 1.
		assertTrue(e.getMessage().contains("1.[db_cost]database access: times 2 > 1 (+1)"), e.getMessage());
	}

	@Test
	void messageModeReturnsTheTextAndDoesNotThrow() {
		ConfigurationUtil.setProperty("audit.showmessage.enable", "true");
		runAudited("db_cost");
		runAudited("db_cost");

		assertTrue(Audit.getShowMessage().contains("[db_cost]database access: times 2 > 1"));
		assertDoesNotThrow(Audit::finallyAudit);
	}

	@Test
	void itemsOutsideTheLimitsOrWithoutThrowDoNotThrow() {
		runAudited("db_cost");
		// over its cost limit, but the item does not say throw
		Audit.auditDirect("sql_null_filter", 1, 10, 10);
		// db_cost has one call, which is within times=1. sql_null_filter is over cost=5 but does
		// not say throw, so nothing is thrown.
		assertDoesNotThrow(Audit::finallyAudit);
		ConfigurationUtil.setProperty("audit.showmessage.enable", "true");
		// No item qualifies for the message either, so the message is null.
		assertNull(Audit.getShowMessage());
	}

	@Test
	void isEnableNeedsASwitchARequestAndAnItem() {
		// One configured name anywhere in a comma list is enough.
		assertTrue(Audit.isEnable("nope,sql_null_filter"));
		assertFalse(Audit.isEnable("nope"));
		// the line with a bad number is skipped, the others load
		assertFalse(Audit.isEnable("redis"));
		assertTrue(Audit.isEnable("dlock_cost"));

		// Turning the global switch off disables every item, even a configured one.
		ConfigurationUtil.setProperty("audit.enable", "false");
		assertFalse(Audit.isEnable("db_cost"));
		ConfigurationUtil.setProperty("audit.enable", "true");

		// With no RequestContext bound nothing is enabled; reset() makes Audit check again.
		RequestContext.set(null);
		Audit.reset();
		assertFalse(Audit.isEnable("db_cost"));
	}

	@Test
	void auditDirectCountsEveryListedItem() {
		// A list with no configured name returns false and counts nothing.
		assertFalse(Audit.auditDirect("nope", 1, 1, 1));
		// Every configured name in the list is counted: db_cost reaches times 2 against 1, and
		// sql_null_filter reaches cost 10ms against 5, giving +1 and +5ms.
		assertTrue(Audit.auditDirect("nope,db_cost,sql_null_filter", 2, 10, 8));

		String msg = assertThrows(OverCostException.class, Audit::finallyAudit).getMessage();
		assertTrue(msg.contains("times 2 > 1 (+1)"), msg);
		assertTrue(msg.contains("[sql_null_filter]SQL without a filter: cost 10ms > 5ms (+5ms)"), msg);
	}

	@Test
	void immediatelyItemThrowsAtTheCallThatPassesItsLimit() {
		// The first call stays within times=1. The second goes past it, and the item says
		// immediately, so that call throws at once.
		runAudited("dlock_cost");
		assertThrows(OverCostException.class, () -> runAudited("dlock_cost"));
		// already thrown, so finallyAudit leaves it out
		assertDoesNotThrow(Audit::finallyAudit);
	}

	@Test
	void innerConfigLoadsTheBundledItems() {
		// With use_inner_config on, the bundled items such as datasource and function are used in
		// place of the test items.
		ConfigurationUtil.setProperty("audit.use_inner_config", "true");
		try {
			RequestContext.set(new RequestContext());
			Audit.reset();
			assertTrue(Audit.isEnable("datasource"));
			assertTrue(Audit.isEnable("function"));
			assertFalse(Audit.isEnable("nope"));
		} finally {
			ConfigurationUtil.setProperty("audit.use_inner_config", "false");
			// Puts the test items back for the tests that follow.
			ConfigurationUtil.setProperty("audit.items", ITEMS);
		}
		// A fresh context plus reset() shows the bundled items are gone once the switch is off.
		RequestContext.set(new RequestContext());
		Audit.reset();
		assertFalse(Audit.isEnable("datasource"));
	}

	@Test
	void itemLinesAreParsedOrRejected() {
		// Each of these is rejected: an empty line, a blank name, a throw value that is not a
		// boolean, an unknown key, and a key without a value.
		for (String bad : new String[] { "", " :times=1", "db_cost:times=1,throw=maybe", "db_cost:often=2",
				"db_cost:max" }) {
			assertThrows(IllegalArgumentException.class, () -> CostItem.of(bad), bad);
		}
		// A name with no limits still counts calls but never gives a warning.
		CostItem plain = CostItem.of("db_cost");
		plain.costDirect(1000, 100000, 100000);
		assertFalse(plain.getWarnning().isPresent());
		assertTrue(plain.hasCost());

		// copy() keeps the limits and the throw flag but none of the counts.
		CostItem copy = CostItem.of("db_cost:max=5,throw=true").copy();
		assertFalse(copy.hasCost());
		assertTrue(copy.getCostThreshold().isThrowException());
		// A max of 6ms against max=5 reports +1ms.
		copy.costDirect(1, 6, 6);
		assertEquals("[db_cost]database access: max 6ms > 5ms (+1ms)", copy.getWarnning().get().getMsg());
	}

	@Test
	void detailKeepsParamsAndStackOfTheCostliestCalls() throws Exception {
		// With audit.detail on, each call's params and stack are kept.
		ConfigurationUtil.setProperty("audit.detail", "true");
		CostItem item = CostItem.of("sql:max=1");
		for (int i = 0; i < 5; i++) {
			item.costDirect(1, i, i, "param" + i);
		}
		ConfigurationUtil.setProperty("audit.detail", "false");

		// Of the five calls costing 0 to 4ms, only the three costliest are kept, costliest first:
		// 4, 3 and 2.
		List<String> stacks = item.getWarnning().get().getTopStackMsgs();
		assertEquals(3, stacks.size());
		assertTrue(stacks.get(0).startsWith("cost 4ms, params [param4]\n\tat "), stacks.get(0));
		assertTrue(stacks.get(2).startsWith("cost 2ms, params [param2]"), stacks.get(2));
	}
}
