/*
 * Holds one StorageReporter implementation per storage backend in static fields, set by whoever
 * provides that backend. The protected getters give StorageReporterFactory, in the same package,
 * access to these slots. The deprecated esReporter methods forward directly to the Elasticsearch
 * slot.
 */
package kd.bos.govern;

import java.util.List;

public class StorageReporterRegister {
    /**
     * Each slot is null until its setter is called.
     */
    private static StorageReporter esImpl;
    private static StorageReporter dbImpl;
    private static StorageReporter kafkaImpl;
    private static StorageReporter mcImpl;


    protected static StorageReporter getEsImpl() {
        return esImpl;
    }

    /**
     * A null argument is ignored, so once an Elasticsearch reporter is registered it cannot be
     * cleared here.
     */
    public static void setEsImpl(StorageReporter esImpl) {
        if (esImpl == null) {
            return;
        }
        StorageReporterRegister.esImpl = esImpl;
    }

    protected static StorageReporter getDbImpl() {
        return dbImpl;
    }

    public static void setDbImpl(StorageReporter dbImpl) {
        if (dbImpl == null) {
            return;
        }
        StorageReporterRegister.dbImpl = dbImpl;
    }

    protected static StorageReporter getKafkaImpl() {
        return kafkaImpl;
    }

    /**
     * Unlike the ES and DB setters, this stores the argument as given, including null.
     */
    public static void setKafkaImpl(StorageReporter kafkaImpl) {
        StorageReporterRegister.kafkaImpl = kafkaImpl;
    }

    /**
     * Does nothing when no Elasticsearch reporter has been registered.
     */
    @Deprecated
    public static void esReporter(GovernPoJo object) {
        if (esImpl != null) {
            esImpl.reporter(object);
        }
    }

    @Deprecated
    public static void esReporter(List<GovernPoJo> object) {
        if (esImpl != null) {
            esImpl.reporter(object);
        }
    }

    protected static StorageReporter getMcImpl() {
        return mcImpl;
    }

    public static void setMcImpl(StorageReporter mcImpl) {
        StorageReporterRegister.mcImpl = mcImpl;
    }

}
