/*
 * Tracks per-request cost metrics: each Audit holds copies of the configured CostItem templates
 * keyed by lowercase name, and the current thread's instance is fetched reflectively from
 * RequestContext through a thread-local. audit and auditDirect split a comma-separated name list
 * and record cost on the matching items. At request end, finallyAudit gathers warnings, logs and
 * traces them, may throw OverCostException, then clears the thread-local. Switches and templates
 * come from system properties at class load and are re-read by change listeners; the static blocks
 * run in order, so templates load after the switches are set.
 */
package kd.bos.audit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.api.Probe;
import kd.bos.bundle.Resources;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.EnableConfig;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.SdkPublic;

/**
 * 指标审计对象与管理类
 *
 */
@SdkPublic
public class Audit implements Serializable {

	public static final String tracer_name = "audit";
	public static final String tracer_summary_name = "summary";
	public static final String tracer_detail_name = "detail";
	/**
	 * 配置文件key,审计指标配置项
	 */
	public static final String profile_audit_config_items_key = "audit.items";
	/**
	 * 配置文件key,控制审计动作开启
	 */
	public static final String profile_audit_config_enable_key = "audit.enable";
	/**
	 * 配置文件key,控制是否记录审计详细信息
	 */
	public final static String profile_audit_config_detail_key = "audit.detail";
	/**
	 * 配置文件key,是否使用内置配置文件初始化指标审计动作,默认不使用，使用外部系统变量
	 */
	public final static String profile_audit_use_inner_config_key = "audit.use_inner_config";
	/**
	 * 配置文件key,控制是否记录成本（cost）
	 */
	public static final String profile_audit_config_logcost_key = "audit.logCost";
	/**
	 * 配置文件key,记录日志最大尺寸
	 */
	public final static String profile_audit_config_logmaxsize_key = "audit.logMaxSize";
	/**
	 * 配置文件key,启动后开始审计的延迟时长
	 */
	public final static String profile_audit_config_startup_delay_key = "audit.startup.delay";
	/**
	 * 配置文件key,是否使用提示信息替代抛出异常
	 */
	public static final String profile_audit_config_showmessage_instead_exception_key = "audit.showmessage.enable";
	/**
	 * 配置文件key,输出日志是否为本地日志
	 */
	public static final String profile_audit_config_log_enable_key = "audit.log.enable";

	private static final long serialVersionUID = -7112179670990094702L;
	private static final String inner_config_file = "/kd/bos/audit/audit.items";
	/**
	 * No-op handle returned when auditing is off or no item matches, so callers can always use
	 * try-with-resources without a null check.
	 */
	private static final Auditable empty = () -> {
		// do nothing
	};
	private static int logMaxSize;
	/**
	 * 5 * 1024 * 1024 = 5242880; only read and written through its getter and setter here.
	 */
	private static int maxParamsDataSize = 5 * 1024 * 1024;// 5M
	/**
	 * Caches the split result per raw names string, so repeated calls with the same string skip
	 * re-splitting; differently spelled strings get separate entries.
	 */
	private static Map<String, String[]> namesMap = new ConcurrentHashMap<>();
	// 预载的CostItem，带上可能的外部配置
	private static List<CostItem> ciTemplates = new ArrayList<>(0);
	private static boolean enable;// 审计总开关
	private static boolean logDetail;// 是否记录详细信息
	private static boolean useInnerConfig;// 是否使用内置配置文件
	private static boolean ifLogCost;// 是否记录成本
	private static boolean showMessageInsteadException;// 是否使用提示替代抛异常
	/**
	 * Latches to true the first time the startup delay has passed; afterwards isEnable no longer
	 * reads the clock.
	 */
	private static boolean overDelayed = false;
	private static long delayTS;// 启动后开始审计的延迟，参考时间戳
	private static long startupTS;// 启动时间戳，参考
	/**
	 * kd.bos.context.RequestContext.get()
	 */
	private static Method getRequestContext;
	/**
	 * kd.bos.context.RequestContext.getAudit
	 */
	private static Method getAudit;
	/**
	 * The initial value is resolved lazily per thread as RequestContext.get().getAudit(), or null
	 * when the thread has no context; any reflection error is rethrown unchecked.
	 */
	private static ThreadLocal<Audit> paTH = ThreadLocals.create(() -> {
		try {
			Object rc = getRequestContext.invoke(null);
			return rc == null ? null : (Audit) getAudit.invoke(rc);
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
	});
	private String traceId;
	private String serviceName;
	private Map<String, CostItem> costItemMap = new TreeMap<>();
	/**
	 * Transient, so it is null after deserialization and getAuditLogContext recreates it.
	 */
	private transient AuditLogContext ctx;

	static {// controls
		startupTS = System.currentTimeMillis();
		enable = Boolean.getBoolean(profile_audit_config_enable_key);
		// Each listener ignores newValue and re-reads the system property itself.
		ConfigurationUtil.observeChange(profile_audit_config_enable_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				enable = Boolean.getBoolean(profile_audit_config_enable_key);
			}
		});
		logDetail = ConfigurationUtil.getBoolean(profile_audit_config_detail_key, false);
		ConfigurationUtil.observeChange(profile_audit_config_detail_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				logDetail = Boolean.getBoolean(profile_audit_config_detail_key);
			}
		});
		useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
		ConfigurationUtil.observeChange(profile_audit_use_inner_config_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				useInnerConfig = Boolean.getBoolean(profile_audit_use_inner_config_key);
				// Turning inner config on reloads templates from the bundled resource; turning it
				// off reloads nothing here, and the items listener only reloads from the property
				// while inner config is off.
				if (useInnerConfig) {
					loadTemplateFromConfig(true);
				}
			}
		});
		ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
		ConfigurationUtil.observeChange(profile_audit_config_logcost_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				ifLogCost = Boolean.getBoolean(profile_audit_config_logcost_key);
			}
		});
		// Defaults to true, so warnings are returned as text rather than thrown unless the
		// property says otherwise.
		showMessageInsteadException = Boolean
				.parseBoolean(System.getProperty(profile_audit_config_showmessage_instead_exception_key, "true"));
		ConfigurationUtil.observeChange(profile_audit_config_showmessage_instead_exception_key,
				new ConfigurationChangeListener() {
					@Override
					public void onChange(Object key, Object newValue) {
						showMessageInsteadException = Boolean
								.parseBoolean(System.getProperty(profile_audit_config_showmessage_instead_exception_key, "true"));
					}
				});
		// Default is 2 * 1024 * 1024 = 2097152 characters; a non-numeric value makes parseInt
		// throw NumberFormatException.
		logMaxSize = Integer.parseInt(System.getProperty(profile_audit_config_logmaxsize_key, 2 * 1024 * 1024 + ""));
		ConfigurationUtil.observeChange(profile_audit_config_logmaxsize_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				logMaxSize = Integer.parseInt(System.getProperty(profile_audit_config_logmaxsize_key, 2 * 1024 * 1024 + ""));
			}
		});
		// Delay in milliseconds measured from startupTS; 0 or less means auditing starts at once.
		delayTS = Long.parseLong(System.getProperty(profile_audit_config_startup_delay_key, "0"));
		ConfigurationUtil.observeChange(profile_audit_config_startup_delay_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				delayTS = Long.parseLong(System.getProperty(profile_audit_config_startup_delay_key, "0"));
			}
		});
		ConfigurationUtil.observeChange(profile_audit_config_items_key, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				if (!useInnerConfig) {
					loadTemplateFromConfig(false);
				}
			}
		});// 配置文件信息实时更新
	}

	static {// 配置装载: 内置或配置文件
		// Runs after the controls block, so useInnerConfig already holds its configured value.
		loadTemplateFromConfig(useInnerConfig);
	}

	static {// 挂接指标审计器到threadlocal
		try {
			// If RequestContext or its methods cannot be found, the exception escapes the static
			// initializer and the class fails to initialize.
			Class<?> cls = Class.forName("kd.bos.context.RequestContext");
			getRequestContext = cls.getMethod("get");
			getAudit = cls.getMethod("getAudit");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies every current template into this instance, so each request counts on its own items.
	 */
	public Audit(String traceId) {
		this.traceId = traceId;
		addWithConfigured();
	}

	/**
	 * With "db_cost,sql" both items record cost and the returned handle closes them in that order;
	 * a single name is looked up by the whole names string. The no-op handle comes back when
	 * auditing is off or nothing matches.
	 */
	public static Auditable audit(String names, Object... params) {
		if (!isEnable()) {
			return Audit.empty;
		}
		String[] segs = Audit.namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[] { ',' }));
		// Touches the redis probe before any lookup, even if the current thread has no Audit.
		scriptAudit(segs);
		if (segs.length == 1) {
			CostItem ci = getCostItem(names);
			if (ci == null) {
				return Audit.empty;
			}
			return ci.cost(params);
		}

		final List<Auditable> ads = new ArrayList<>(segs.length);
		for (String seg : segs) {
			CostItem ci = getCostItem(seg);
			if (ci != null) {
				ads.add(ci.cost(params));
			}
		}
		if (ads.isEmpty()) {
			return Audit.empty;
		}
		return () -> {
			for (Auditable ad : ads) {
				ad.close();
			}
		};
	}
	
	/**
	 * Records already measured times, total cost and maximum cost instead of timing a block;
	 * returns true when at least one named item was found in the current thread's Audit.
	 */
	public static boolean auditDirect(String names, int times, long costs, long maxCost, Object... params) {
		if(isEnable()) {
			String[] segs = Audit.namesMap.computeIfAbsent(names, s -> StringUtils.split(s, true, new char[] { ',' }));
			scriptAudit(segs);
			if (segs.length == 1) {
				return isAudited(getCostItem(names), times, costs, maxCost, params);
			} else {
				return isAuditedSeg(segs, times, costs, maxCost, params);
			}
		}
		return false;
	}

	private static boolean isAuditedSeg(String[] segs, int times, long costs, long maxCost, Object... params) {
		boolean audited = false;
		for (String seg : segs) {
			CostItem ci = getCostItem(seg);
			if (ci != null) {
				// Cost is logged before the direct values are added.
				if (isLogCost()) {
					logCost(ci);
				}
				ci.costDirect(times, costs, maxCost, params);
				if (!audited) {
					audited = true;
				}
			}
		}
		return audited;
	}

	private static boolean isAudited(CostItem ci, int times, long costs, long maxCost, Object... params) {
		if (ci != null) {
			if (isLogCost()) {
				logCost(ci);
			}
			ci.costDirect(times, costs, maxCost, params);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Only in show-message mode; returns the gathered warning text, or null when no item asks for
	 * an exception or nothing was warned.
	 */
	public static String getShowMessage() {
		if (isEnable() && isShowMessageInsteadException()) {
			return Audit.warnMessage("getShowMessage");
		}
		return null;
	}

	/**
	 * reset runs in finally, so the thread-local is cleared even when throwMessage throws; the
	 * next get() rebuilds it from RequestContext.
	 */
	public static void finallyAudit() {
		if (isEnable()) {
			try {
				throwMessage();
			} finally {
				reset();
			}
		}
	}

	/**
	 * 整合并发送警告消息，抛出OverCostException的方式
	 */
	private static void throwMessage() {
		// In show-message mode nothing is thrown here and finallyAudit only clears the
		// thread-local.
		if (!isShowMessageInsteadException()) {
			String msg = warnMessage("finallyAudit");
			if (msg != null) {
				throw new OverCostException(msg);
			}
		}
	}

	/**
	 * @param tracerName 跟踪名称
	 * @return 整合warnning
	 */
	private static String warnMessage(String tracerName) {
		// Warnings are always logged and traced when present, but text is returned only if some
		// warning item's threshold asks for an exception. Three warnings produce the service name,
		// the log key, the count 3, then lines "\n1.", "\n2.", "\n3."; the returned text is
		// prefixed with "[traceId=...]".
		Audit pa = Audit.get();
		if (pa != null && !pa.costItemMap.isEmpty()) {
			final List<String> msgs = new ArrayList<>(pa.costItemMap.size());
			final List<CostItem> cis = new ArrayList<>(msgs.size());
			AtomicBoolean throwException = new AtomicBoolean(false);
			logReport(pa, msgs, cis, throwException);
			if (!msgs.isEmpty()) {// 含有告警消息
				final StringBuilder sb = new StringBuilder(1024);
				if (pa.serviceName != null) {
					sb.append(pa.serviceName);
				}
				sb.append(Audit.getAudit_log_key()).append(msgs.size())
						.append(Resources.getString("bos-apm", "Audit_1", ""));
				int n = msgs.size();
				for (int i = 0; i < n; i++) {
					sb.append('\n').append(i + 1).append('.').append(msgs.get(i));
				}
				toTrace(tracerName, cis, sb);
				if (throwException.get()) {
					// The extra 26 characters of capacity leave room for the traceId prefix.
					return new StringBuilder(26 + sb.length()).append("[traceId=").append(pa.getTraceId()).append(']')
							.append(sb).toString();
				}
			}
		}
		return null;
	}

	/**
	 * Visits items in TreeMap order, sorted by lowercase name. Items whose threshold warns
	 * immediately are skipped when not in show-message mode. Each warning adds its message and the
	 * item at matching positions in msgs and cis, and reports each of its top stack messages.
	 */
	private static void logReport(Audit pa, List<String> msgs, List<CostItem> cis, AtomicBoolean throwException) {
		for (Map.Entry<String, CostItem> entry : pa.costItemMap.entrySet()) {
			CostItem ci = entry.getValue();

			// 记录成本信息到日志
			if (isLogCost()) {
				Audit.logCost(ci);
			}

			// 判断是否需要立即告警
			if (ci.getCostThreshold().isWarnningImmediately()) {
				if (!isShowMessageInsteadException()) {
					continue;
				}
			}

			// 收集判断告警消息并记录至日志
			ci.getWarnning().ifPresent(info -> {
				String msg = info.getMsg();
				msgs.add(msg);
				cis.add(ci);
				AuditLogger.report(ci, msg);
				for (String stackMsg : info.getTopStackMsgs()) {
					AuditLogger.report(ci, stackMsg);
				}
				// Once any reporting item's threshold asks for an exception, the flag stays set
				// for the rest of the loop.
				if (!throwException.get()) {
					if (ci.getCostThreshold().isThrowException()) {
						throwException.set(true);
					}
				}
			});
		}
	}

	/**
	 * Both tags are added when either tag is enabled, and they carry the full text because
	 * truncation happens afterwards. With logMaxSize 2097152, a longer text is cut to 2097152
	 * characters plus "...".
	 */
	private static void toTrace(String tracerName, List<CostItem> cis, final StringBuilder sb) {
		try (TraceSpan ts = Tracer.create(Audit.tracer_name, tracerName)) {
			// 是否需要埋点tag
			if (Tracer.isTracing() && TraceConfig.isTypeEnable(Audit.tracer_name)) {
				if (TraceConfig.isTagEnable(Audit.tracer_name, Audit.tracer_summary_name)
						|| TraceConfig.isTagEnable(Audit.tracer_name, Audit.tracer_detail_name)) {
					ts.addTag(Audit.tracer_summary_name, cis.toString());
					ts.addTag(Audit.tracer_detail_name, sb.toString());
				}
			}

			// 判断日志尺寸是否合适
			if (sb.length() > Audit.logMaxSize) {
				sb.setLength(Audit.logMaxSize);
				sb.append("...");
			}
			// 告警日志输出
			boolean auditLogEnable = Boolean
					.parseBoolean(System.getProperty(Audit.profile_audit_config_log_enable_key, "false"));
			if (auditLogEnable) {
				LogbackAuditLogger.log(sb.toString());
			} else {
				AuditLogger.log(sb.toString());
			}
		}
	}

	/**
	 * 记录成本信息
	 */
	static void logCost(CostItem ci) {
		// Items without recorded cost are not logged.
		if (null != ci && ci.hasCost()) {
			String msg = ci.toSimpleString();
			AuditLogger.report(ci, msg);
		}
	}

	/**
	 * With delayTS 60000 and class load at time T, a call at T+30000 returns false and one at
	 * T+60001 returns true; from then on it stays true even if the delay is later raised.
	 */
	public static boolean isEnable() {
		if (enable) {// 总开关控制,配置控制
			if (Audit.delayTS > 0) {// 配置启动后延迟比对
				if (overDelayed) {
					return true;
				} else {
					return (Audit.overDelayed = System.currentTimeMillis() - startupTS > delayTS);
				}
			}
			return true;// 已经开启
		}
		return false;// 总开关控制,配置控制
	}

	/**
	 * True only when the thread has an Audit and at least one of the comma-separated names has an
	 * item in it.
	 */
	public static boolean isEnable(String auditNames) {
		if (isEnable()) {// 总开关
			Audit audit = get();
			if (audit == null) {
				return false;
			}
			String[] segs = namesMap.computeIfAbsent(auditNames, s -> StringUtils.split(s, true, new char[] { ',' }));
			for (String seg : segs) {
				if (audit.get(seg) != null) {// 某个动作指标开关
					return true;
				}
			}
		}
		return false;
	}

	static boolean isShowMessageInsteadException() {
		return showMessageInsteadException;
	}

	static boolean isLogDetail() {
		return logDetail;
	}

	static boolean isLogCost() {
		return ifLogCost;
	}

	static void reset() {
		// Removing the value lets the next get() re-run the initializer against the then-current
		// RequestContext.
		Audit.paTH.remove();
	}

	public static String getAudit_log_key() {
		return Resources.getString("bos-apm", "Audit_0");
	}

	public static int getLogMaxSize() {
		return logMaxSize;
	}

	public static void setLogMaxSize(int logMaxSize) {
		Audit.logMaxSize = logMaxSize;
	}

	public static int getMaxParamsDataSize() {
		return maxParamsDataSize;
	}

	public static void setMaxParamsDataSize(int maxParamsDataSize) {
		Audit.maxParamsDataSize = maxParamsDataSize;
	}

	/**
	 * Null when the thread has no Audit or no item of that name.
	 */
	static CostItem getCostItem(String name) {
		Audit audit = get();
		return audit == null ? null : audit.get(name);
	}

	/**
	 * 从内置配置文件或系统变量装载CostItem模版
	 */
	private static void loadTemplateFromConfig(boolean fireByUseInnerConfig) {
		// Reads the bundled file through EnableConfig's class resource lookup, or the audit.items
		// property. On a read error or an unset property, lines stays null and the previous
		// templates are kept.
		String lines = null;
		if (fireByUseInnerConfig) {
			try (InputStream in = EnableConfig.class.getResourceAsStream(inner_config_file);) {
				// 内置配置文件装载
				InputStreamReader ir = new InputStreamReader(in);
				char[] buf = new char[1024];
				StringBuilder sb = new StringBuilder();
				int size;
				while ((size = ir.read(buf)) != -1) {
					sb.append(buf, 0, size);
				}
				lines = sb.toString();
				ir.close();
			} catch (Exception e) {
				AuditLogger.log(e.getMessage());// 记录初始化错误信息：配置文件加载失败
			}
		} else {
			lines = System.getProperty(profile_audit_config_items_key);
		}

		// 配置文件转CostItem
		if (lines != null) {
			List<CostItem> buf = new ArrayList<>();
			// Entries are separated by newline, carriage return or ';', so "a;b" yields two
			// entries; a line that CostItem.of rejects is logged and skipped without affecting the
			// others.
			for (String line : StringUtils.split(lines, true, new char[] { '\n', '\r', ';' })) {
				line = line.trim();
				try {
					CostItem item = CostItem.of(line);
					buf.add(item);
				} catch (Exception e) {
					AuditLogger.log(e.getMessage());// 记录初始化错误信息：配置文件加载->解析成对象失败
				}
			}
			ciTemplates = buf;// 替换处理
		}
	}

	/**
	 * @return 获取当前线程挂载的实例
	 */
	static Audit get() {
		// A thread-local that first ran before a RequestContext existed keeps null; once a context
		// is present, it is removed and recomputed so the request's Audit is picked up.
		Audit audit = paTH.get();
		try {
			if (audit == null && getRequestContext.invoke(null) != null) {
				Audit.paTH.remove();
				audit = Audit.paTH.get();
			}
		} catch (Exception e1) {
			// A reflection failure is logged and the value read from the thread-local is still
			// returned.
			AuditLogger.log(e1.getMessage());// 记录初始化错误信息
		}
		return audit;
	}

	/**
	 * 装载预制装置
	 */
	private void addWithConfigured() {
		if (ciTemplates != null && !ciTemplates.isEmpty()) {
			for (CostItem ci : ciTemplates) {
				// Each template is copied so counters are not shared between requests; templates
				// with the same lowercase name overwrite earlier ones.
				add(ci.getName(), ci.copy());
			}
		}
	}

	private void add(String name, CostItem ci) {
		// Keys are lowercased with the default locale, and get lowercases the same way, so lookups
		// ignore case.
		costItemMap.put(name.toLowerCase(), ci);
	}

	public CostItem get(String name) {
		return costItemMap.get(name.toLowerCase());
	}

	public Set<String> keys() {
		// TreeMap.keySet is a live, sorted view of this instance's item names.
		return costItemMap.keySet();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTraceId() {
		return traceId;
	}

	@Override
	public String toString() {
		return (serviceName == null ? "" : serviceName) + costItemMap;
	}

	/**
	 * 收集审计信息
	 *
	 * @return AuditLogContext 审计日志上下文
	 */
	public AuditLogContext getAuditLogContext() {
		if (ctx == null) {
			// Created on first request and kept for later calls.
			ctx = new DefaultAuditLogContext();
		}
		return ctx;
	}

	private static void scriptAudit(String[] names) {
		if (names != null && names.length > 0) {
			for (String name : names) {
				if (name != null && name.length() != 0) {
					// A single probe touch is made per call, because the loop stops at the first
					// redis name.
					String lowerCaseName = name.toLowerCase(Locale.ENGLISH);
					if ("redis".equals(lowerCaseName) || "redis_sessionless".equals(lowerCaseName)
							|| "redis_sessionable".equals(lowerCaseName)) {
						Probe.touch("redis");
						break;
					}
				}
			}
		}
	}
}
