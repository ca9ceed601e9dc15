package kd.bos.govern;

import java.util.List;

/**
 * One reporter per storage backend, registered through StorageReporterRegister. It accepts a
 * single item or a batch.
 */
public interface StorageReporter {

    /**
     * 上报数据
     *
     * @param data 要上报的微服务数据
     */
    void reporter(GovernPoJo data);

    /**
     * 分组上报数据
     *
     * @param dataList 要上报的数据集合
     */
    void reporter(List<GovernPoJo> dataList);

}
