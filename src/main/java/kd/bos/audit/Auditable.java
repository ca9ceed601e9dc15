package kd.bos.audit;

import kd.sdk.annotation.SdkPublic;

/**
 * 指标审计中涉及审计的块行为，可通过<code>try-with-resources</code>的方式自动关闭
 *
 */
@SdkPublic
@FunctionalInterface
public interface Auditable extends AutoCloseable {

	/**
	 * 结束审计块
	 */
	@Override
	public void close();

}
