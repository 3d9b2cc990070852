/*
 * Holds mobilephone, driver_oid and carrier_oid as public string fields, all set together by the
 * single constructor.
 */
package jalritia.gtms.mobile.retrofit;

public class SmainMenuModel {

    public String mobilephone;
    public String driver_oid;
    public String carrier_oid;

    public SmainMenuModel(String mobilephone, String driver_oid, String carrier_oid) {
        this.mobilephone = mobilephone;
        this.driver_oid = driver_oid;
        this.carrier_oid = carrier_oid;
    }

}
