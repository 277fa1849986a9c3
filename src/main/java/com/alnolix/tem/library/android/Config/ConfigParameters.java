package com.alnolix.tem.library.android.Config;

/**
 * Manage the configuration of the library
 */
public class ConfigParameters {

	/**
	 * Defaults below hold until a setter replaces them; no setter in this class checks its
	 * argument, so null, empty or out-of-range values are stored as given.
	 */
	private String ipServer = "203.0.113.10";

	/**
	 * Port of server
	 */
	private int portServer = 21900;

	/**
	 * Calling method
	 */
	private int callingMethod = 1;

	/**
	 * Authorised activities
	 */
	private int authorisedActivities = 7;

	/**
	 * Offline install mode
	 */
	private int offlineInstallMode = 1;

	/**
	 * Contract numbers
	 */
	private String contractNumber = "";

	/**
	 * SSL mode
	 */
	private int sslMode = 0;

	/**
	 * Local path of ClientCert.pem file
	 */
	private String certClientPath = "/etc/cert/ClientCert.pem";

	/**
	 * Local path of ClientCertKey.pem file
	 */
	private String keyClientPath = "/etc/cert/ClientCertKey.pem";

	/**
	 * Local path of ServerCertPub.pem file
	 */
	private String certServerPath = "/etc/cert/ServerCertPub.pem";

	/**
	 * Application version
	 */
	private String applicationVersion;

	/**
	 * Application identifier
	 */
	private String applicationId = "0.2.4-r0";

	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * Returns null until setApplicationVersion is called, since this field alone has no default.
	 */
	public String getApplicationVersion() {
		return applicationVersion;
	}

	public int getAuthorisedActivities() {
		return authorisedActivities;
	}

	public int getCallingMethod() {
		return callingMethod;
	}

	/**
	 * Get the local path of ClientCert.pem
	 */
	public String getCertClientPath() {
		return certClientPath;
	}

	/**
	 * Get the local path of ServerCertPub.pem
	 */
	public String getCertServerPath() {
		return certServerPath;
	}

	/**
	 * Get contract numbers
	 */
	public String getContractNumber() {
		// Defaults to an empty string rather than null, so callers see "" when no contract number
		// was set.
		return contractNumber;
	}

	/**
	 * Get ip server
	 */
	public String getIpServer() {
		return ipServer;
	}

	/**
	 * Get the local path of ClientCertKey.pem
	 */
	public String getKeyClientPath() {
		return keyClientPath;
	}

	/**
	 * Get offline install mode
	 */
	public int getOfflineInstallMode() {
		return offlineInstallMode;
	}

	public int getPortServer() {
		return portServer;
	}

	public int getSSLMode() {
		return sslMode;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	/**
	 * Set authorised activities
	 */
	public void setAuthorisedActivities(int authorisedActivities) {
		// Stored as a raw int with no check against allowed values; the default is 7.
		this.authorisedActivities = authorisedActivities;
	}

	/**
	 * Set calling method
	 */
	public void setCallingMethod(int callingMethod) {
		this.callingMethod = callingMethod;
	}

	/**
	 * Set the local path of ClientCert.pem
	 */
	public void setCertClientPath(String certClientPath) {
		// Only the path string is stored; nothing here checks that the file exists or is readable.
		this.certClientPath = certClientPath;
	}

	/**
	 * Set the local path of ServerCertPub.pem
	 */
	public void setCertServerPath(String certServerPath) {
		this.certServerPath = certServerPath;
	}

	/**
	 * Set contract numbers
	 */
	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public void setIpServer(String ipServer) {
		this.ipServer = ipServer;
	}

	/**
	 * Set the local path of ClientCertKey.pem
	 */
	public void setKeyClientPath(String keyClientPath) {
		this.keyClientPath = keyClientPath;
	}


	/**
	 * Set offline install mode
	 */
	public void setOfflineInstallMode(int offlineInstallMode) {
		this.offlineInstallMode = offlineInstallMode;
	}

	/**
	 * No range check is made, so a value outside 0 to 65535 is kept as is.
	 */
	public void setPortServer(int portServer) {
		this.portServer = portServer;
	}

	/**
	 * Set SSL mode
	 */
	public void setSSLMode(int sslMode) {
		// Any int is accepted; the meaning of each mode value is not defined in this class.
		this.sslMode = sslMode;
	}

}
