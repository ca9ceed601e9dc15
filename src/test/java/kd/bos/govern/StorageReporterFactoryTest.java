/*
 * Checks how StorageReporterFactory picks a reporter. One reporter is registered per storage type
 * through StorageReporterRegister. A per-data-type property,
 * apm.gov.invoke.report.storage.type.<type>, can override the storage type passed in. A data type
 * mapped to ES, or asked for with an unregistered type, gets the ES reporter once one is
 * registered, and null before that.
 */
package kd.bos.govern;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class StorageReporterFactoryTest {

    @Test
    void reporterRegisteredForTheTypeIsReturned() {
        CollectingReporter db = new CollectingReporter();
        CollectingReporter kafka = new CollectingReporter();
        CollectingReporter mc = new CollectingReporter();
        StorageReporterRegister.setDbImpl(db);
        StorageReporterRegister.setKafkaImpl(kafka);
        StorageReporterRegister.setMcImpl(mc);
        System.setProperty("apm.gov.invoke.report.storage.type.healthData", "mc");
        System.setProperty("apm.gov.invoke.report.storage.type.metrics", "db");

        // The explicit type decides here.
        assertSame(kafka, StorageReporterFactory.getStorageReporter(GovernDataType.TOPOLOGY_DATA, StorageType.KAFKA));
        // With no explicit type, the property for health data names mc.
        assertSame(mc, StorageReporterFactory.getStorageReporter(GovernDataType.HEALTH_DATA));
        // the per-data-type property wins over the explicit type
        assertSame(db, StorageReporterFactory.getStorageReporter(GovernDataType.METRICS, StorageType.KAFKA));
    }

    @Test
    void unknownTypeGoesToElasticsearchOnceRegistered() {
        System.setProperty("apm.gov.invoke.report.storage.type.sword", "ES");
        // Null while no ES reporter is registered.
        assertNull(StorageReporterFactory.getStorageReporter(GovernDataType.SWORD));

        CollectingReporter es = new CollectingReporter();
        StorageReporterRegister.setEsImpl(es);
        assertSame(es, StorageReporterFactory.getStorageReporter(GovernDataType.SWORD));
        // H2 has no reporter of its own and resolves to the ES one.
        assertSame(es, StorageReporterFactory.getStorageReporter(GovernDataType.ARMOR, StorageType.H2));
    }
}
