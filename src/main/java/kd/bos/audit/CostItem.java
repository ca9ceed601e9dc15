/*
 * A CostItem is one audited metric: a name, limits parsed by of, and running counts of calls,
 * total cost and largest cost. Counts come in through cost, which times a block, or costDirect,
 * which takes figures measured elsewhere; isOver and getWarnning compare them with the limits, and
 * a limit of 0 or less never trips. While Audit.isLogDetail is on, the item also keeps its
 * costliest calls in descending order for the warning. copy gives a fresh counter with the same
 * limits.
 */
package kd.bos.audit;

import java.io.Serializable;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.util.StringUtils;

/**
 * 审计指标项：名称、限制及本次请求的计数
 *
 */
public class CostItem implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * How many of the costliest calls keep their params and call stack while audit.detail is on.
	 */
	private static final int TOP_CALLS = 3;

	private final String name;
	private final CostThreshold costThreshold;
	/**
	 * Counts in milliseconds where they are costs; costDirect changes them only while it holds the
	 * instance lock.
	 */
	private int times;
	private long costs;
	private long maxCost;
	// costliest first: cost -> params and call stack
	private final List<Map.Entry<Long, String>> topCalls = new ArrayList<>(TOP_CALLS + 1);

	private CostItem(String name, CostThreshold costThreshold) {
		this.name = name;
		this.costThreshold = costThreshold;
	}

	/**
	 * Parses "name" or "name:times=N,cost=MS,max=MS,throw=true|false,immediately=true|false"; each
	 * part is optional and a limit of 0 or less is no limit. Throws on a line it cannot read.
	 */
	public static CostItem of(String line) {
		// The name is the text before the first colon, for example "db_cost:times=2,throw=true"
		// gives the name "db_cost" and the limits "times=2,throw=true".
		int colon = line.indexOf(':');
		String name = (colon < 0 ? line : line.substring(0, colon)).trim();
		CostThreshold threshold = new CostThreshold();
		try {
			if (name.isEmpty()) {
				throw new IllegalArgumentException("no name");
			}
			String limits = colon < 0 ? "" : line.substring(colon + 1);
			for (String part : StringUtils.split(limits, true, new char[] { ',' })) {
				// The split limit of 2 lets a value contain '='. A part without '=' gets an empty
				// value, which fails the number or boolean parse, so "times" alone is rejected; a
				// repeated key keeps its last value.
				String[] kv = part.split("=", 2);
				String value = kv.length == 2 ? kv[1].trim() : "";
				switch (kv[0].trim()) {
				case "times":
					threshold.times = Integer.parseInt(value);
					break;
				case "cost":
					threshold.cost = Long.parseLong(value);
					break;
				case "max":
					threshold.max = Long.parseLong(value);
					break;
				case "throw":
					threshold.throwException = parseBoolean(value);
					break;
				case "immediately":
					threshold.warnningImmediately = parseBoolean(value);
					break;
				default:
					throw new IllegalArgumentException("unknown part " + part);
				}
			}
		} catch (RuntimeException e) {
			// Number format errors and the errors thrown above are rewrapped here, so the message
			// always names the whole line.
			throw new IllegalArgumentException("Cannot read audit item '" + line + "': " + e.getMessage(), e);
		}
		return new CostItem(name, threshold);
	}

	/**
	 * Stricter than Boolean.parseBoolean alone, which would quietly read "yes" as false; only true
	 * or false in any case pass.
	 */
	private static boolean parseBoolean(String value) {
		if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
			throw new IllegalArgumentException("not true or false: " + value);
		}
		return Boolean.parseBoolean(value);
	}

	public String getName() {
		return name;
	}

	/**
	 * Same name and limits, counts at zero.
	 */
	public CostItem copy() {
		// The new item shares this item's CostThreshold object rather than a copy, with all three
		// counts at zero.
		return new CostItem(name, costThreshold);
	}

	public CostThreshold getCostThreshold() {
		return costThreshold;
	}

	/**
	 * Times the block: on close it counts one call of that duration.
	 */
	public Auditable cost(Object... params) {
		long begin = System.currentTimeMillis();
		return () -> {
			long cost = System.currentTimeMillis() - begin;
			// A single call passes its cost as both the total and the max.
			costDirect(1, cost, cost, params);
		};
	}

	/**
	 * Adds what was measured elsewhere. An immediately item warns at the call that passes its
	 * limit, and throws there unless messages replace exceptions.
	 */
	public void costDirect(int times, long costs, long maxCost, Object... params) {
		boolean wasOver;
		synchronized (this) {
			// The state is read before the counts grow, under the same lock, so only the call that
			// crosses a limit warns. With times=2 and immediately on, call 3 goes from not over to
			// over and warns, while call 4 finds wasOver true and stays silent.
			wasOver = isOver();
			this.times += times;
			this.costs += costs;
			this.maxCost = Math.max(this.maxCost, maxCost);
			if (Audit.isLogDetail()) {
				keepTopCall(maxCost, params);
			}
		}
		// The warning and any throw happen after the lock is released, once the new counts are
		// already recorded.
		if (costThreshold.warnningImmediately && !wasOver) {
			getWarnning().ifPresent(warnning -> {
				AuditLogger.report(this, warnning.getMsg());
				if (!Audit.isShowMessageInsteadException()) {
					throw new OverCostException(warnning.getMsg());
				}
			});
		}
	}

	private void keepTopCall(long cost, Object[] params) {
		// When three calls are already kept, a call no costlier than the cheapest of them is
		// dropped before any string or stack is built; a tie also drops it.
		if (topCalls.size() == TOP_CALLS && cost <= topCalls.get(TOP_CALLS - 1).getKey()) {
			return;
		}
		String paramText = Arrays.deepToString(params);
		// Long parameter text is cut to Audit.getMaxParamsDataSize characters and marked with
		// "...".
		if (paramText.length() > Audit.getMaxParamsDataSize()) {
			paramText = paramText.substring(0, Audit.getMaxParamsDataSize()) + "...";
		}
		StringBuilder sb = new StringBuilder("cost ").append(cost).append("ms, params ").append(paramText);
		// The stack is taken at this point, so it starts with this method and costDirect before
		// the caller's frames.
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			sb.append("\n\tat ").append(element);
		}
		int i = 0;
		// The new entry goes after every entry of equal or higher cost, which keeps the list
		// descending and an earlier call ahead of a later one of the same cost.
		while (i < topCalls.size() && topCalls.get(i).getKey() >= cost) {
			i++;
		}
		topCalls.add(i, new SimpleImmutableEntry<>(cost, sb.toString()));
		// The list holds one extra slot for this moment; dropping index 3 trims it back to the
		// three costliest.
		if (topCalls.size() > TOP_CALLS) {
			topCalls.remove(TOP_CALLS);
		}
	}

	public boolean hasCost() {
		return times > 0;
	}

	private boolean isOver() {
		return over(times, costThreshold.times) || over(costs, costThreshold.cost) || over(maxCost, costThreshold.max);
	}

	private static boolean over(long value, long limit) {
		// Strictly greater: with times=2, two calls are within the limit and three are over.
		return limit > 0 && value > limit;
	}

	/**
	 * The warning when a limit is passed: the item's description, then each limit passed and by how
	 * much.
	 */
	public Optional<Warnning> getWarnning() {
		StringBuilder sb = new StringBuilder();
		// Each limit passed adds a part such as ": times 3 > 2 (+1)", and later parts are joined
		// with ", ", for example ": times 3 > 2 (+1), max 80ms > 50ms (+30ms)".
		appendOver(sb, "times", times, costThreshold.times, "");
		appendOver(sb, "cost", costs, costThreshold.cost, "ms");
		appendOver(sb, "max", maxCost, costThreshold.max, "ms");
		if (sb.length() == 0) {
			return Optional.empty();
		}
		List<String> stackMsgs = new ArrayList<>(topCalls.size());
		for (Map.Entry<Long, String> call : topCalls) {
			stackMsgs.add(call.getValue());
		}
		return Optional.of(new Warnning(AuditDesc.getCostItemNameDesc(name) + sb, stackMsgs));
	}

	private static void appendOver(StringBuilder sb, String limitName, long value, long limit, String unit) {
		if (over(value, limit)) {
			sb.append(sb.length() == 0 ? ": " : ", ").append(limitName).append(' ').append(value).append(unit)
					.append(" > ").append(limit).append(unit).append(" (+").append(value - limit).append(unit).append(')');
		}
	}

	public String toSimpleString() {
		return name + ": times=" + times + ", cost=" + costs + "ms, max=" + maxCost + "ms";
	}

	@Override
	public String toString() {
		return toSimpleString();
	}

	/**
	 * 指标限制
	 */
	public static class CostThreshold implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Defaults of 0 and false mean no limits, no throw and no immediate warning.
		 */
		private int times;
		private long cost;
		private long max;
		private boolean throwException;
		private boolean warnningImmediately;

		public boolean isThrowException() {
			return throwException;
		}

		public boolean isWarnningImmediately() {
			return warnningImmediately;
		}
	}

	/**
	 * 告警信息
	 */
	public static class Warnning {

		private final String msg;
		private final List<String> topStackMsgs;

		Warnning(String msg, List<String> topStackMsgs) {
			this.msg = msg;
			this.topStackMsgs = topStackMsgs;
		}

		public String getMsg() {
			return msg;
		}

		/**
		 * Params and call stack of the costliest calls, kept while audit.detail is on; else empty.
		 */
		public List<String> getTopStackMsgs() {
			return topStackMsgs;
		}
	}
}
