package uk.co.quaveno.publications.repo.dspace15x.ingest;

import java.util.Date;

import org.dspace.content.Item;

/**
 * The correspondence between a publication (by pid) and its items in the repository, as held in
 * quaveno_pids, with the item currently worked on.
 * <p>State: -1 until an item is attached (as read from the database); 0 for a record built for a
 * new deposit; 1 one copy in workspace or workflow; 2 one archived copy; 3 an archived copy plus a
 * working copy.</p>
 */
public class PublicationsRecord {

	private long id;
	private String pid;
	/**
	 * The main item: the archived copy once there is one.
	 */
	private int itemId;
	/**
	 * The copy being worked on. Once the working copy is archived it equals itemId, as the merge
	 * tests check. A stored -1 reads back as itemId.
	 */
	private int submissionId;
	private Date firstImported;
	private Date lastModified;
	private Item workingItem;
	private int state = -1;
	private int previousState = -1;

	public void setId(long id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public int getSubmissionId() {
		return submissionId;
	}

	public void setSubmissionId(int submissionId) {
		this.submissionId = submissionId;
	}

	public Date getFirstImported() {
		return firstImported;
	}

	public void setFirstImported(Date firstImported) {
		this.firstImported = firstImported;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public Item getWorkingItem() {
		return workingItem;
	}

	public void setWorkingItem(Item workingItem) {
		this.workingItem = workingItem;
	}

	/**
	 * @return true for a record built for a new deposit (state 0)
	 */
	public boolean isFresh() {
		// A record read from the database starts at -1, so it is not fresh unless state is set to
		// 0.
		return state == 0;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setPreviousState(int previousState) {
		this.previousState = previousState;
	}
}
