/*
 * Unchecked exception that carries the warning text of an audit item past its limit.
 */
package kd.bos.audit;

/**
 * 审计指标超出限制时抛出的异常
 *
 */
public class OverCostException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OverCostException(String message) {
		super(message);
	}
}
