package com.draroren.robot.rap;

import java.text.MessageFormat;

/**
 * This class implements a GET request returning the queue item with the given ID.
 */
class QueueItemRequest extends AbstractRequest {
    private final int id;
    private QueueItemBean queueItem;
    private final int[] httpResponse = new int[1];

    QueueItemRequest(int id) {
        this.id = id;
    }

    @Override
    protected void perform() throws Exception {
        // A 404 status means the item was cancelled. In that case the error is swallowed and
        // queueItem stays null.
        try {   // Rethrow any failure unless the item was cancelled (HTTP 404)
            String url = getURL(properties, MessageFormat.format("/api/v3/rap/JobQueue/{0}", Integer.toString(id)));
            StringBuilder s = postJson(url, null, "GET", httpResponse, properties);
            queueItem = fromJson(s.toString(), QueueItemBean.class);
        } catch (Exception e) {
            if (!isCancelled()) {
                throw e;
            }
        }
    }

    public boolean isCancelled() {
        return httpResponse[0] == 404;
    }

    public QueueItemBean getQueueItem() {
        return queueItem;
    }
}
