/*
 * Immutable holder for one push inbox entry. The eight string fields (id, type, text, content and
 * image URLs, title, an encrypt value and a date) are stored as given, without checks, and read
 * through getters.
 */
package push;

/**
 * PUSH 보관함 한 건 (PushMessages.parsePushInfo가 만든다).
 */
public class PushInfo {

    private final String id;
    private final String type;
    private final String message;
    private final String contentUrl;
    private final String title;
    private final String imgUrl;
    private final String encrypt;
    private final String date;

    /**
     * All eight parameters are Strings, so swapping two arguments still compiles. The order must
     * stay id, type, message, contentUrl, title, imgUrl, encrypt, date.
     */
    public PushInfo(String id, String type, String message, String contentUrl, String title, String imgUrl, String encrypt, String date) {
        this.id = id;
        this.type = type;
        this.message = message;
        this.contentUrl = contentUrl;
        this.title = title;
        this.imgUrl = imgUrl;
        this.encrypt = encrypt;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public String getDate() {
        return date;
    }
}
