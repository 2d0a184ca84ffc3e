package cn.dravifen.cise.integration.xbus.datasource.service;

/**
 * <p>Discription:[处理服务返回的结果]</p>
 */
public class ProcessData {

	/**
	 * 把服务返回的结果整理成XML文本：xml或simple类型的结果原样返回，
	 * 其它结果（文本）放入 <服务名><操作名Response>...</操作名Response></服务名> 中
	 */
	public String finalResult(String invokeResult, String sourceResult, String operation, String service, String resultType) {
		if (resultType.equals("xml") || resultType.equals("simple")) {
			return invokeResult;
		}
		String text = sourceResult.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + service + "><" + operation + "Response>" + text + "</" + operation + "Response></" + service + ">";
	}
}
