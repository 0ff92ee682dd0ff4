/* Stand-in of the platform's message pushed to open pages: receivers, page id and content. */
package kd.bos.dataentity.message;

public class PushMessage {
    private final PushMessageRange range;
    private final String pageId;
    private final String content;

    public PushMessage(PushMessageRange range, String pageId, String content) {
        this.range = range;
        this.pageId = pageId;
        this.content = content;
    }

    @Override
    public String toString() {
        return range + " " + pageId + " " + content;
    }
}
