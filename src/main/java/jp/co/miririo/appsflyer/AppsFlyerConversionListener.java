/*
 * Receives the install source string: "Organic", a media source, or "Unknown".
 */
package jp.co.miririo.appsflyer;

public interface AppsFlyerConversionListener {
	void onInstallConversionDataLoaded(String source);
}
