/*
 * Streams an HTTP response body straight into a file at byte offsets and can resume a partial
 * download. A ZTsFile beside the data records the current offset and total, and is synced with the
 * data at each progress report. A usable Content-Range header resumes at its start offset;
 * otherwise the file is restarted from zero. Progress goes back through ZHttpItem, and the
 * finished response carries the file as its entity.
 */
package z.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import orgx.apache.http.Header;
import orgx.apache.http.HttpEntity;
import orgx.apache.http.HttpResponse;
import orgx.apache.http.entity.ContentType;
import orgx.apache.http.entity.FileEntity;
import orgx.apache.http.nio.ContentDecoder;
import orgx.apache.http.nio.ContentDecoderChannel;
import orgx.apache.http.nio.FileContentDecoder;
import orgx.apache.http.nio.IOControl;
import orgx.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import orgx.apache.http.protocol.HttpContext;

import z.ext.base.ZException;

public class ZDownloadConsumer extends AbstractAsyncResponseConsumer<HttpResponse> implements IZHttp {
	public ZHttpItem mHttp;
	private File dataFile;
    private ZTsFile mTs;
    private HttpResponse response;
    private FileChannel fileChannel;
    private RandomAccessFile accessfile;
    /**
     * Offset at the last progress report, used to limit how often reports are sent.
     */
    private long lastNotify=0;
	
	public ZDownloadConsumer(ZHttpItem hi,File path) {
		mHttp=hi;
		dataFile=path;
	}

	public void initFile(long start,long fileSize)throws IOException {
		dataFile.getParentFile().mkdirs();
		// An unknown length (-1) restarts from zero, deleting any old file and recording size 0.
		if(fileSize<0){
			start=0;
			fileSize=0;
			dataFile.delete();
		}
		mTs=new ZTsFile(dataFile,false);
		mTs.setAll(start, fileSize);
		accessfile=new RandomAccessFile(dataFile,"rw");
		// A known size is preallocated so chunks can be written at any offset.
		if(fileSize>0){
			accessfile.setLength(fileSize);
			accessfile.close();//set length need close
			accessfile=new RandomAccessFile(dataFile,"rw");
		}
	}
	
	@Override
	protected void onResponseReceived(HttpResponse response)
			throws IOException {
		this.response = response;
	}

	@Override
	protected void onEntityEnclosed(HttpEntity entity, ContentType contentType) throws IOException {
		if (this.accessfile != null) {
			return;
		}
		// Without a usable Content-Range the body is written from offset zero, sized by the entity
		// length.
		if (!checkRangeHeader()) {
			initFile(0,entity.getContentLength());
		}
		fileChannel = accessfile.getChannel();
	}
	protected boolean checkRangeHeader() throws ZException{
		Header h=response.getFirstHeader("Content-Range");
		if(null==h) return false;
		// The character class strips the letters of "bytes", brackets and whitespace, so "bytes
		// 100-199/1000" becomes "100-199/1000".
		String val=h.getValue().replaceAll("[(bytes) \t\r\n]","");
		if(null == val || 0 == val.length()) return false;
		long a,b,pos=val.indexOf('-');
		if(pos<0) return false;
		long slash=val.indexOf('/',(int)pos+1);
		if(slash<0) return false;
		try{
			a=Long.parseLong(val.substring(0,(int)pos));
			b=Long.parseLong(val.substring((int)slash+1));
			// Resuming needs the file already at its full size. The throw fails the request, and
			// ZHttpItem retries it as a fresh download.
			if(a>0 &&b!= dataFile.length()){//重复,重下
				dataFile.delete();
				throw new ZException("Error:dataFile size dismatch!",ErrDownFileDismatch);
			}
			// For "100-199/1000", writing resumes at 100 within a 1000-byte file.
			initFile(a,b);
			return true;
		}catch(ZException e){
			throw e;
		}catch(Exception e){
			// unusable range: fall back to a full download
		}
		return false;
	}
	@Override
	protected void onContentReceived(ContentDecoder decoder, IOControl ioctrl) throws IOException {
		if(isDone() || null==fileChannel){
			throw new ZException("request is cancelled",ErrRequestCancelled);
		}
		// Each step moves the remaining byte count capped at 20 KiB, or 4 KiB when the total is
		// unknown or reached; 900 left moves 900, 1,000,000 left moves 20,480.
		long writeLen,curLen=mTs.mTotal-mTs.mCur;
		if(curLen <=0){//unknown
			curLen=1024*4;
		}else if(curLen>1024*20){//curLen 太长 不好控制进度
			curLen=1024*20;
		}
		if (decoder instanceof FileContentDecoder) {
			final FileContentDecoder filedecoder = (FileContentDecoder)decoder;
			//union transfer interface
			writeLen = filedecoder.transfer(this.fileChannel, mTs.mCur, curLen);
		}
		else {
			final ReadableByteChannel source = new ContentDecoderChannel(decoder);
			writeLen = this.fileChannel.transferFrom(source, mTs.mCur, curLen);
		}
		if (writeLen > 0) {
			mTs.mCur += writeLen;
		}
		if (decoder.isCompleted()) {
			writeLen=mTs.mCur;curLen=writeLen;
			// When the body ends, the final report passes the byte count as both current and
			// total, so listeners see completion.
			mTs.delete();
			releaseResources();
			Log.e("zdownload","notifyProgress:"+writeLen+"/"+curLen);
			mHttp.notifyProgress(writeLen,curLen);
		}else{
			// With no known total, the denominator is the current offset plus 100 KiB, so the
			// fraction stays below one.
			curLen=mTs.mTotal>0?mTs.mTotal:mTs.mCur+1024*100;
			// A report is sent after 40 KiB, after 1% of the denominator, or on reaching the
			// total; with a total of 1,000,000 the 1% rule fires about every 10,000 bytes.
			if((mTs.mCur-lastNotify>ReportSize)
					|| (mTs.mCur-lastNotify> (long)(ReportRate*curLen))
					|| (mTs.mTotal>0 && mTs.mCur>=mTs.mTotal)){
				lastNotify=mTs.mCur;
				// Data is flushed before the offset is synced, so the recorded offset never runs
				// ahead of what is on disk.
				fileChannel.force(true);
				mTs.sync(true);
				mHttp.notifyProgress(mTs.mCur,curLen);
			}
		}
	}

	@Override
	protected HttpResponse buildResult(HttpContext context) throws Exception {
		// The response's entity becomes the downloaded file, typed with the response's
		// Content-Type header.
		FileEntity entity = new FileEntity(dataFile);
		entity.setContentType(response.getFirstHeader("Content-Type"));
		response.setEntity(entity);
		return response;
	}

	@Override
	protected void releaseResources() {
		// Each resource is closed on its own and set to null, so repeated calls do nothing.
		if(null!=accessfile){
			try {
				accessfile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			accessfile=null;
		}
		if(null!=fileChannel){
			try {
				fileChannel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			fileChannel=null;
		}
		if(null!=mTs){
			mTs.close();
			mTs=null;
		}
	}
}
