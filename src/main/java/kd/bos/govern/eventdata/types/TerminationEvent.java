/*
 * Defines a two-level tree of termination event types: a root instance, reached through
 * getInstance, whose list holds one singleton for each of six timeout kinds. Each kind is a nested
 * subclass that creates its own instance in a static field, reports the root's name as its parent
 * and returns null for its own subtypes. The root's constructor reads those static fields, so
 * building the root forces each subclass to initialize in list order.
 */
package kd.bos.govern.eventdata.types;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.govern.eventdata.EventType;

public class TerminationEvent implements EventType {

	private final static String PROJECT_NAME = "bos-apm";
	/**
	 * Starts with room for five, but the root constructor adds six entries, so the sixth add grows
	 * it once. Each instance, subclasses included, gets its own list.
	 */
	private List<EventType> subTypes = new ArrayList<>(5);
	/**
	 * Returns the root only; each subclass declares its own static getInstance that hides this one
	 * and yields the subtype instead.
	 */
	public static TerminationEvent getInstance() {
		return Holder.terminationEvent;
	}

	/**
	 * Builds the root on the first getInstance call, not when a subtype loads this class, so every
	 * subtype's instance is set when the root reads it. Reading each subtype's static instance in
	 * the constructor below starts that subtype's class initialization. That initialization runs
	 * this constructor again through the subtype's own constructor.
	 */
	private static class Holder {
		private static final TerminationEvent terminationEvent = new TerminationEvent();
	}

	/**
	 * Also runs as the inherited constructor of every subclass instance. Entries are added in this
	 * order, with SQL manual before SQL automatic, and getSubTypes hands them back in the same
	 * order.
	 */
	private TerminationEvent() {
		subTypes.add(WebAutoTimeoutEvent.webAutoTimeoutEvent);
		subTypes.add(WebManualTimeoutEvent.webManualTimeoutEvent);
		subTypes.add(SqlManualTimeoutEvent.sqlManualTimeoutEvent);
		subTypes.add(SqlAutoTimeoutEvent.sqlAutoTimeoutEvent);
		subTypes.add(RpcTimeoutEvent.rpcTimeoutEvent);
		subTypes.add(ComponentTimeoutEvent.componentTimeoutEvent);
	}

	@Override
	public String getParentName() {
		// An empty parent name marks this as the top level; each subclass instead returns this
		// class's name.
		return "";
	}

	@Override
	public String getName() {
		return "TerminationEvent";
	}

	@Override
	public String getDesc() {
		// Looks up the description under key TerminationEvent in this project, passing the third
		// argument as the fallback text.
		return Resources.get(PROJECT_NAME, "TerminationEvent", "终止事件");
	}

	@Override
	public List<EventType> getSubTypes() {
		// Hands out the live list, not a copy, so entries added through addSubTyp or by a caller
		// are seen by all later readers.
		return subTypes;
	}

	@Override
	public void addSubTyp(EventType eventType) {
		// Appends without a duplicate check, so adding the same type twice lists it twice.
		subTypes.add(eventType);
	}

	/** Sub type Event */
	public static class WebAutoTimeoutEvent extends TerminationEvent  {

		/**
		 * Set when this class initializes, which happens at the latest when the root constructor
		 * reads this field.
		 */
		private static WebAutoTimeoutEvent webAutoTimeoutEvent = new WebAutoTimeoutEvent();

		public static WebAutoTimeoutEvent getInstance() {
			return webAutoTimeoutEvent;
		}

		private WebAutoTimeoutEvent() {
		}

		@Override
		public String getName() {
			return "WebAutoTimeoutEvent";
		}

		@Override
		public String getParentName() {
			// super.getName() calls TerminationEvent's version directly, so the parent name is
			// always the string TerminationEvent.
			return super.getName();
		}

		@Override
		public String getDesc() {
			return Resources.get(PROJECT_NAME, "WebAutoTimeoutEvent", "Web自动超时终止");
		}

		@Override
		public List<EventType> getSubTypes() {
			// Null rather than an empty list marks a leaf, so code walking the tree must check for
			// null before iterating.
			return null;
		}

	}

	public static class WebManualTimeoutEvent extends TerminationEvent {

		private static WebManualTimeoutEvent webManualTimeoutEvent = new WebManualTimeoutEvent();

		public static WebManualTimeoutEvent getInstance() {
			return webManualTimeoutEvent;
		}

		private WebManualTimeoutEvent() {
		}

		@Override
		public String getParentName() {
			return super.getName();
		}

		@Override
		public String getName() {
			return "WebManualTimeoutEvent";
		}

		@Override
		public String getDesc() {
			return Resources.get(PROJECT_NAME, "WebManualTimeoutEvent", "Web手动超时终止");
		}

		@Override
		public List<EventType> getSubTypes() {
			return null;
		}
	}

	public static class SqlAutoTimeoutEvent extends TerminationEvent {

		private static SqlAutoTimeoutEvent sqlAutoTimeoutEvent = new SqlAutoTimeoutEvent();

		public static SqlAutoTimeoutEvent getInstance() {
			return sqlAutoTimeoutEvent;
		}

		private SqlAutoTimeoutEvent() {
		}

		@Override
		public String getParentName() {
			return super.getName();
		}

		@Override
		public String getName() {
			return "SqlAutoTimeoutEvent";
		}

		@Override
		public String getDesc() {
			return Resources.get(PROJECT_NAME, "SqlAutoTimeoutEvent", "Sql自动超时终止");
		}

		@Override
		public List<EventType> getSubTypes() {
			return null;
		}
	}

	public static class SqlManualTimeoutEvent extends TerminationEvent {

		private static SqlManualTimeoutEvent sqlManualTimeoutEvent = new SqlManualTimeoutEvent();

		public static SqlManualTimeoutEvent getInstance() {
			return sqlManualTimeoutEvent;
		}

		private SqlManualTimeoutEvent() {
		}

		@Override
		public String getParentName() {
			return super.getName();
		}

		@Override
		public String getName() {
			return "SqlManualTimeoutEvent";
		}

		@Override
		public String getDesc() {
			return Resources.get(PROJECT_NAME, "SqlManualTimeoutEvent", "Sql手动超时终止");
		}

		@Override
		public List<EventType> getSubTypes() {
			return null;
		}
	}

	public static class RpcTimeoutEvent extends TerminationEvent {

		private static RpcTimeoutEvent rpcTimeoutEvent = new RpcTimeoutEvent();

		public static RpcTimeoutEvent getInstance() {
			return rpcTimeoutEvent;
		}

		private RpcTimeoutEvent() {
		}

		@Override
		public String getParentName() {
			return super.getName();
		}

		@Override
		public String getName() {
			return "RpcTimeoutEvent";
		}

		@Override
		public String getDesc() {
			return Resources.get(PROJECT_NAME, "RpcTimeoutEvent", "Rpc超时终止");
		}

		@Override
		public List<EventType> getSubTypes() {
			return null;
		}
	}

	public static class ComponentTimeoutEvent extends TerminationEvent {

		private static ComponentTimeoutEvent componentTimeoutEvent = new ComponentTimeoutEvent();

		public static ComponentTimeoutEvent getInstance() {
			return componentTimeoutEvent;
		}

		private ComponentTimeoutEvent() {
		}

		@Override
		public String getParentName() {
			return super.getName();
		}

		@Override
		public String getName() {
			return "ComponentTimeoutEvent";
		}

		@Override
		public String getDesc() {
			return Resources.get(PROJECT_NAME, "ComponentTimeoutEvent", "组件超时终止");
		}

		@Override
		public List<EventType> getSubTypes() {
			return null;
		}
	}
}
