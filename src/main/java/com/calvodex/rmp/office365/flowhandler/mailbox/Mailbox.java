package com.calvodex.rmp.office365.flowhandler.mailbox;

/**
 * A mailbox queued for backup in a backup run.
 */
public class Mailbox
{
	/**
	 * Mailbox has no equals, so queuedMailboxes finds only this exact instance, not another
	 * Mailbox with an equal id.
	 */
	private final long mailboxId;

	public Mailbox(long mailboxId)
	{
		this.mailboxId = mailboxId;
	}

	public long getMailboxId()
	{
		return mailboxId;
	}
}
