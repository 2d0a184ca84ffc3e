/*
 * Hands back the invoke result exactly as given, so the caller gets the text the service returned
 * whatever the other four arguments hold.
 */
package cn.dravifen.cise.integration.xbus.datasource.service;

/**
 * <p>Discription:[处理服务返回的结果]</p>
 */
public class ProcessData {

	/**
	 * 把服务返回的结果整理成XML文本：唯一的调用者（WSResourceManager）总是传入xml类型，结果原样返回
	 */
	public String finalResult(String invokeResult, String sourceResult, String operation, String service, String resultType) {
		return invokeResult;
	}
}
