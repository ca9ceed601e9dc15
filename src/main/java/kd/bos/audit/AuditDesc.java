/*
 * Turns cost item names into localized descriptions from the "bos-apm" bundle, formatted as
 * "[name]description". The lookup table is filled on first use under a lock, with a volatile flag
 * marking it full; names with the function_ or operation_ prefix get a prefix text plus their
 * suffix, and other unknown names come back unchanged.
 */
package kd.bos.audit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.Resources;

/**
 * Audit描述类
 *
 */
class AuditDesc {

    private static final Map<String, String> costItemNameDescMap = new HashMap<>();
    /**
     * Set to true only after the map is filled, so a reader that sees true also sees every entry.
     */
    private static volatile boolean costItemNameDescMapFilled = false;
    private static final String BOS_APM = "bos-apm";
    private static final String AUDIT_DESC_FIVE = "AuditDesc_5";

    private static void initCostItemNameDescMap() {
        costItemNameDescMap.put("db_cost", Resources.getString(BOS_APM, "AuditDesc_0"));
        costItemNameDescMap.put("tx_duration", Resources.getString(BOS_APM, "AuditDesc_1"));
        costItemNameDescMap.put("tx_times", Resources.getString(BOS_APM, "AuditDesc_2"));
        costItemNameDescMap.put("connection_cost", Resources.getString(BOS_APM, "AuditDesc_3"));
        costItemNameDescMap.put("connection_holding", Resources.getString(BOS_APM, "AuditDesc_4"));
        // The three redis names share the same description.
        costItemNameDescMap.put("redis", Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("redis_sessionable", Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("redis_sessionless", Resources.getString(BOS_APM, AUDIT_DESC_FIVE));
        costItemNameDescMap.put("mservice_cost", Resources.getString(BOS_APM, "AuditDesc_6"));
        costItemNameDescMap.put("dubbo_cost", Resources.getString(BOS_APM, "AuditDesc_7"));
        costItemNameDescMap.put("sql", Resources.getString(BOS_APM, "AuditDesc_8"));
        costItemNameDescMap.put("sql_null_filter", Resources.getString(BOS_APM, "AuditDesc_9"));
        costItemNameDescMap.put("sql_pk_range_filter", Resources.getString(BOS_APM, "AuditDesc_10"));
        costItemNameDescMap.put("sql_express_property_filter", Resources.getString(BOS_APM, "AuditDesc_11"));
        costItemNameDescMap.put("dlock_cost", Resources.getString(BOS_APM, "AuditDesc_12"));
        costItemNameDescMap.put("id_cost", Resources.getString(BOS_APM, "AuditDesc_13"));
        costItemNameDescMap.put("function", Resources.getString(BOS_APM, "AuditDesc_14"));
        costItemNameDescMap.put("operation", Resources.getString(BOS_APM, "AuditDesc_15"));
        costItemNameDescMap.put("datasource", Resources.getString(BOS_APM, "AuditDesc_16"));
    }

    static String getCostItemNameDesc(String costItemName) {
        // Filled on the first lookup rather than at class load. Lookups wait on the lock until the
        // flag says the map is full.
        if (!costItemNameDescMapFilled) {
            synchronized (costItemNameDescMap) {
                if (!costItemNameDescMapFilled) {
                    initCostItemNameDescMap();
                    costItemNameDescMapFilled = true;
                }
            }
        }
        // After filling, the map is only read, never written.
        String ret = costItemNameDescMap.get(costItemName);
        if (ret == null) {
            if (costItemName.startsWith("function_")) {
                // "function_" is 9 characters long, so "function_save" becomes "[function_save]"
                // plus the AuditDesc_17 text plus "save"; "operation_" is 10, handled the same way
                // below.
                ret = Resources.getString(BOS_APM, "AuditDesc_17") + costItemName.substring(9);
            } else if (costItemName.startsWith("operation_")) {
                ret = Resources.getString(BOS_APM, "AuditDesc_18") + costItemName.substring(10);
            } else {
                // Unknown names without either prefix are returned bare, with no brackets.
                return costItemName;
            }
        }
        return ('[' + costItemName) + ']' + ret;
    }


}
