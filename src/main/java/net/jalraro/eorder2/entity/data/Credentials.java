/*
 * Login data passed as one object. The user name, password, project and device id are final and
 * fixed by the constructor. The company, full name and phone fields stay mutable. Each shorter
 * constructor chains to the full one and supplies null for what it omits.
 */
package net.jalraro.eorder2.entity.data;

public class Credentials {

    public final String userName;
    public final String password;
    public final String project;
    public final String deviceId;

    public String companyName;
    public String fullPersonName;
    public String phone;


    public Credentials(String userName, String password, String project, String deviceId, String companyName, String fullPersonName, String phone) {
        this.userName = userName;
        this.password = password;
        this.project = project;
        this.deviceId = deviceId;
        this.companyName = companyName;
        this.fullPersonName = fullPersonName;
        this.phone = phone;
    }

    /**
     * Leaves project, company name, full name and phone null.
     */
    public Credentials(String userName, String password, String deviceId) {
        this(userName, password, null, deviceId);
    }

    /**
     * Leaves company name, full name and phone null, to be set later through the public fields.
     */
    public Credentials(String userName, String password, String project, String deviceId) {
        this(userName, password, project, deviceId, null, null, null);
    }

}
