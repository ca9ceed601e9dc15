/*
 * Lists the storage backends a reporter can target and maps the configured names to them.
 */
package kd.bos.govern;

/**
 * 存储类型
 *
 */
public enum StorageType {
    /**
     * db存储
     */
    DB("db"),
    /**
     * elasticsearch存储
     */
    ELASTICSEARCH("elasticsearch"),
    /**
     * H2存储
     */
    H2("h2"),

    /**
     * mc存储
     */
    MC("mc"),

    /**
     * 消息队列
     */
    KAFKA("kafka"),

    /**
     * zookeeper存储
     */
    ZK("zookeeper")

    ;


    private String value;

    StorageType(String value) {
        this.value = value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match on the name: "kafka" gives KAFKA,
     * while "Kafka", null or an unknown name gives ELASTICSEARCH.
     */
    public static StorageType getStorageType(String value) {
        StorageType[] storageTypes = values();
        for (StorageType storageType : storageTypes) {
            if (storageType.value.equals(value)) {
                return storageType;
            }
        }
        return ELASTICSEARCH;
    }

    public String value() {
        return value;
    }
}
