package kd.bos.dlock;

/**
 * What a lock key holds: its holder's desc, owner and create time, and its waiting count. The
 * ZooKeeper manager passes 0 as the reentrant count; the Redis one passes the key's pttl there.
 */
public class DLockInfo {

	private final String key;
	private final String path;
	private final String desc;
	private final long owner;
	private final long createTime;
	private final long reentrantCount;
	private final int waitingLocks;

	public DLockInfo(String key, String path, String desc, long owner, long createTime, long reentrantCount,
			int waitingLocks) {
		this.key = key;
		this.path = path;
		this.desc = desc;
		this.owner = owner;
		this.createTime = createTime;
		this.reentrantCount = reentrantCount;
		this.waitingLocks = waitingLocks;
	}

	public String getKey() {
		return key;
	}

	public String getPath() {
		return path;
	}

	public String getDesc() {
		return desc;
	}

	public long getOwner() {
		return owner;
	}

	public long getCreateTime() {
		return createTime;
	}

	public long getReentrantCount() {
		return reentrantCount;
	}

	public int getWaitingLocks() {
		return waitingLocks;
	}

	@Override
	public String toString() {
		return "DLockInfo[key=" + key + ", path=" + path + ", desc=" + desc + ", owner=" + owner + ", createTime="
				+ createTime + ", reentrantCount=" + reentrantCount + ", waitingLocks=" + waitingLocks + "]";
	}
}
