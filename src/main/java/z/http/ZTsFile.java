/*
 * Records the progress of a transfer into a target file as a current position and a total size.
 * The pair lives in a sidecar file named after the target with a ".ts" suffix, stored as two
 * 8-byte longs at offsets 0 and 8. The constructor either validates the pair against the target
 * through check or just loads it through sync(false). Setters write back through sync(true) only
 * when a value actually changes. The RandomAccessFile stays open between syncs until close or
 * delete releases it.
 */
package z.http;

import java.io.File;
import java.io.RandomAccessFile;

public class ZTsFile {
	/**
	 * Sidecar path, always the target's absolute path plus ".ts".
	 */
	protected File tsFile;							//临时文件
	protected RandomAccessFile tsAccess;
	public  long mCur = 0;
	public  long mTotal = 0;
	
	public ZTsFile(File orgFile, boolean check) {
		tsFile = new File(orgFile.getAbsolutePath() + ".ts");
		if(check) {
			check(orgFile);
		}else {
			sync(false);
		}
	}
	
	public void delete() {
		if(tsFile!=null) {
			if(tsFile.exists()) {
				close();
			}
		}
		tsFile.delete();
	}
	public static void delete(File orgFile) {
		File tf = new File(orgFile.getAbsolutePath() + ".ts");
		if(tf.exists()) {
			tf.delete();
		}
	}
	
	/**
	 * Returns false only when a recorded total disagrees with the target's length; in that case
	 * both files are removed and the pair resets to 0/0.
	 */
	public boolean check(File orgFile) {
		if(orgFile.exists()) {
			if(!tsFile.exists()) {
				return true;
			}
			sync(false);
			// A total of 0 means no size was recorded yet. For example, total 1000 with a
			// 1000-byte target passes, while a 600-byte target with total 1000 fails.
			if(mTotal==0 || mTotal == orgFile.length()) {
				return true;
			}
			orgFile.delete();
			delete();
			mCur = mTotal = 0;
			return false;
		}
		//remove ts
		delete();
		mCur = mTotal = 0;
		return true;
	}
	
	public static final int ValSize = 8;
	/**
	 * Sidecar layout is exactly two longs: cur, then total.
	 */
	public static final int FixSize = 2*ValSize;	
	
	public boolean sync(boolean bWrite) {
		if(tsAccess==null) {
			// A read never creates the sidecar; only a write reaches open for a missing file.
			if(!bWrite && !tsFile.exists()) return false;
			if(!open()) return false;
		}
		try {
			tsAccess.seek(0);
			if(bWrite) {
				tsAccess.writeLong(mCur);
				tsAccess.writeLong(mTotal);
			}else {
				mCur = tsAccess.readLong();
				mTotal = tsAccess.readLong();
			}
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	public void close() {
		if(tsAccess==null) return;
		try {
			tsAccess.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		tsAccess = null;
	}
	
	protected boolean open() {
		try {
			tsAccess = new RandomAccessFile(tsFile, "rw");
			// A file that already has the fixed size keeps its stored values. Any other length is
			// resized and zeroed, so it reads back as 0/0.
			if(tsAccess.length()==FixSize) {
				return true;
			}
			tsAccess.setLength(FixSize);
			tsAccess.seek(0);
			tsAccess.writeLong(0);
			tsAccess.writeLong(0);
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	
	public void setAll(long cur, long total) {
		// Skipping unchanged values avoids a disk write on every progress call.
		if(mCur==cur&&mTotal==total) return;
		mCur   = cur;
		mTotal = total;
		sync(true);
	}

	public long getTotal() {
		return mTotal;
	}

	public void  setTotal(long total) {
		if(mTotal==total) return;
		mTotal = total;
		sync(true);
	}
	
	public long getCur() {
		return mCur;
	}

	public void  setCur(long cur) {
		if(mCur==cur) return;
		mCur   = cur;
		sync(true);
	}
}
