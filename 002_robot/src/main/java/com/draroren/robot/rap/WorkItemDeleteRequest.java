/*
 * Sends one HTTP DELETE per work item to its v3 Workitems URL, in list order; setWorkItems must be
 * called before perform.
 */
package com.draroren.robot.rap;

import java.text.MessageFormat;
import java.util.List;

class WorkItemDeleteRequest extends AbstractRequest {

	private List<WorkItemBean> workItems;

	@Override
	protected void perform() throws Exception {
		for (WorkItemBean workItem : workItems) {
			String url = getURL(properties, MessageFormat.format("/api/v3/rap/Workitems/{0}", Integer.toString(workItem.id)));
			postJson(url, null, "DELETE", null, properties);
		}
	}

	public void setWorkItems(List<WorkItemBean> workItems) {
		this.workItems = workItems;
	}
}
