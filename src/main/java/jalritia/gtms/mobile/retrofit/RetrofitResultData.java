package jalritia.gtms.mobile.retrofit;

import com.google.gson.JsonObject;

/**
 * The body starts as an empty object, so getData returns null only after setData(null).
 */
public class RetrofitResultData {

    public JsonObject body = new JsonObject();

    /**
     * @return the data
     */
    public JsonObject getData() {
        return body;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(JsonObject data) {
        this.body = data;
    }

}
