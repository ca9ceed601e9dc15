/*
 * Chooses and caches the StorageReporter for a data type. A cache key is built from the data type
 * and an optional requested storage type, and the storage name is resolved from system properties
 * or the request. The reporter registered in StorageReporterRegister for that storage is taken and
 * stored under the key.
 */
package kd.bos.govern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.StringUtils;

/**
 * 微服务数据上传工厂类
 */
public class StorageReporterFactory {
    /**
     * Cache of reporters by data-type key; once an entry exists, registering a new implementation
     * does not replace it.
     */
    private static Map<String, StorageReporter> reporterMap = new ConcurrentHashMap<>(8);

    /**
     * Key examples: SWORD with DB gives "sworddb", SWORD with no type gives "sword", and no data
     * type with no type gives "null".
     */
    private static StorageReporter getInstance(String dataSource, StorageType type) {
        // ConcurrentHashMap 不接受 null 键
        String dataSourceKey = type != null ? dataSource + type.value() : String.valueOf(dataSource);
        // If the chosen register slot is still null, computeIfAbsent stores nothing, so the next
        // call looks it up again.
        return reporterMap.computeIfAbsent(dataSourceKey, inner -> {
            // Names that are not recognised resolve to ELASTICSEARCH in getStorageType.
            StorageType storageType = StorageType.getStorageType(getType(dataSource, type));
            if (storageType == StorageType.MC) {
                return StorageReporterRegister.getMcImpl();
            } else if (storageType == StorageType.ELASTICSEARCH) {
                return StorageReporterRegister.getEsImpl();
            } else if (storageType == StorageType.DB) {
                return StorageReporterRegister.getDbImpl();
            } else if (storageType == StorageType.KAFKA) {
                return StorageReporterRegister.getKafkaImpl();
            }
            // H2 and ZK have no branch of their own and fall through to the Elasticsearch
            // reporter.
            return StorageReporterRegister.getEsImpl();
        });
    }


    /**
     * 获取上传数据工厂实例
     *
     * @return 实例
     */
    public static StorageReporter getStorageReporter() {
        // Uses only the global storage property, which defaults to "elasticsearch".
        return getInstance(null, null);
    }

    /**
     * 获取上传数据工厂实例
     *
     * @param dataType 微服务数据类型
     * @return 实例
     */
    public static StorageReporter getStorageReporter(GovernDataType dataType) {
        // Throws NullPointerException for a null dataType, because dataType.value() is called
        // first.
        return getInstance(dataType.value(), null);
    }


    /**
     * 获取上传数据工厂实例
     *
     * @param dataType 微服务数据类型
     * @param type     存储类型
     * @return 实例
     */
    public static StorageReporter getStorageReporter(GovernDataType dataType, StorageType type) {
        return getInstance(dataType.value(), type);
    }


    /**
     * 获取存储类型
     *
     * @param dataSource 微服务数据类型
     * @param type       存储类型
     * @return 存储类型
     */
    private static String getType(String dataSource, StorageType type) {
        // Without a data type or a requested type, only the global property
        // apm.gov.invoke.report.storage.type counts.
        if (dataSource == null && type == null) {
            return System.getProperty(GovernConfigs.APM_STORAGE_TYPE, StorageType.ELASTICSEARCH.value());
        }
        // For SWORD the per-type property is "apm.gov.invoke.report.storage.type.sword"; it takes
        // priority over the requested type.
        String paramType = GovernConfigs.APM_STORAGE_TYPE + "." + dataSource;
        String storageType = System.getProperty(paramType);
        if (StringUtils.isNotEmpty(storageType)) {
            return storageType;
        } else if (type != null) {
            return type.value();
        }
        // Last fallback: the global property, or "elasticsearch" when it is unset.
        return System.getProperty(GovernConfigs.APM_STORAGE_TYPE, StorageType.ELASTICSEARCH.value());
    }
}
