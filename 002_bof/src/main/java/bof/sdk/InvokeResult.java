/*
 * Carries the decoded result of one successful remote call.
 */
package bof.sdk;

/**
 * 远程调用的结果
 */
public class InvokeResult {
	private final Object result;

	/**
	 * Package-private: only ClientConnector creates results.
	 */
	InvokeResult(Object result) {
		this.result = result;
	}

	/**
	 * 结果值：JSONObject、JSONArray、String、Boolean、数值或null
	 */
	public Object getResult() {
		return result;
	}
}
